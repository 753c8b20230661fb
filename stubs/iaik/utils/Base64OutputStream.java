// Stand-in for the vendor class iaik.utils.Base64OutputStream: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the bytes as Base64 text in lines of 64 characters; the text is written on close. */
public class Base64OutputStream extends FilterOutputStream {

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private boolean closed;

  public Base64OutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
    buffer.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    buffer.write(b, off, len);
  }

  /** Writes the Base64 text of everything written (called by close). */
  protected void writeEncoded() throws IOException {
    byte[] text = java.util.Base64.getMimeEncoder(64, new byte[] {'\r', '\n'}).encode(buffer.toByteArray());
    out.write(text);
    if (text.length > 0) {
      out.write(new byte[] {'\r', '\n'});
    }
  }

  public void close() throws IOException {
    if (!closed) {
      closed = true;
      writeEncoded();
      out.flush();
      out.close();
    }
  }
}
