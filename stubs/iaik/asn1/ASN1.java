// Stand-in for the vendor class iaik.asn1.ASN1: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;


import org.bouncycastle.util.encoders.Base64;

/** An ASN.1 object read from DER, PEM or Base64 bytes, or wrapped from an object. */
public class ASN1 {

  private final ASN1Object obj;

  public ASN1(byte[] data) throws CodingException {
    this.obj = DerCoder.decode(toDer(data));
  }

  public ASN1(ASN1Object obj) {
    this.obj = obj;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    try {
      return obj.getComponentAt(index);
    } catch (RuntimeException e) {
      throw new CodingException(e.toString());
    }
  }

  /** DER encoding. */
  public byte[] toByteArray() {
    return obj.getEncoded();
  }

  /** DER as it is; otherwise the Base64 text between PEM lines (or bare Base64). */
  public static byte[] toDer(byte[] data) throws CodingException {
    if (data == null || data.length == 0) {
      throw new CodingException("no data");
    }
    if (data[0] == 0x30 || (data[0] & 0xff) == 0xa0) {
      return data;
    }
    StringBuilder sb = new StringBuilder();
    for (String line : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r?\n|\r")) {
      if (!line.startsWith("-----")) {
        sb.append(line.trim());
      }
    }
    try {
      return Base64.decode(sb.toString());
    } catch (RuntimeException e) {
      throw new CodingException("neither DER nor Base64: " + e.getMessage());
    }
  }
}
