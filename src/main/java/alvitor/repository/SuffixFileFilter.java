/*
 * Accepts only file names ending with the suffix returned for the FileRepositoryReader given at
 * construction, for use as a filter when listing a directory.
 */
package alvitor.repository;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFileFilter implements FilenameFilter {
  final FileRepositoryReader reader;

  public boolean accept (File dir, String name) {
    if (name.endsWith(FileRepositoryReader.getSuffix(reader)))
      return true;
    else
      return false;
  }

  SuffixFileFilter (FileRepositoryReader reader) {
    this.reader = reader;
  }
}
