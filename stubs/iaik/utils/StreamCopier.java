// Stand-in for the vendor class iaik.utils.StreamCopier: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies an input stream to an output stream up to its end (neither is closed). */
public class StreamCopier {

  private final InputStream in;
  private final OutputStream out;

  public StreamCopier(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /** Copies to the end of the input; returns the number of bytes copied. */
  public long copyStream() throws IOException {
    long n = in.transferTo(out);
    out.flush();
    return n;
  }
}
