// Stand-in for the vendor class iaik.utils.PemOutputStream: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the bytes as Base64 text between a header and a footer line; the text is written on close. */
public class PemOutputStream extends Base64OutputStream {

  private final String header;
  private final String footer;

  public PemOutputStream(OutputStream out, String header, String footer) {
    super(out);
    this.header = header;
    this.footer = footer;
  }

  protected void writeEncoded() throws IOException {
    out.write((header + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    super.writeEncoded();
    out.write((footer + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
  }
}
