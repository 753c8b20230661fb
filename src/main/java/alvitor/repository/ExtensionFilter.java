package alvitor.repository;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;

/**
 * An inner class to filter files by extension.
 */
class ExtensionFilter implements FilenameFilter {

  final Pkcs12RepositoryReader reader;

  /**
   * Tests if a specified file should be included in a file list.
   */
  public boolean accept(File directory, String name) {

    int mode = RepositoryException.mode;

    StringTokenizer tokens = new StringTokenizer(Pkcs12RepositoryReader.getSuffix(reader));

    boolean endsWith;

    do {

      if (!tokens.hasMoreTokens()) {

        return false;
      }

      // suffixes are separated by ';'
      endsWith = name.endsWith(tokens.nextToken(";"));

      if (mode != 0) {

        return endsWith;
      }

    } while (!endsWith);

    return true;
  }

  /**
   * Constructor
   *
   * @param reader
   *            pkcs#12 repository reader
   */
  ExtensionFilter(Pkcs12RepositoryReader reader) {

    super();

    this.reader = reader;
  }
}
