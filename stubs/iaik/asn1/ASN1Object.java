// Stand-in for the vendor class iaik.asn1.ASN1Object: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/** Base of the ASN.1 object model; each object maps to and from a Bouncy Castle primitive. */
public abstract class ASN1Object {

  /** The ASN.1 type of this object. */
  public abstract ASN getAsnType();

  /** The value: BigInteger, Boolean, Integer, byte[], String, or the inner object of a tagged one. */
  public abstract Object getValue();

  /** The Bouncy Castle form of this object. */
  public abstract ASN1Primitive toASN1Primitive();

  /**
   * The Bouncy Castle form read back from the DER encoding, so that Bouncy Castle may read its tagged
   * objects as explicit or implicit.
   */
  public ASN1Primitive toParsedPrimitive() {
    try {
      return ASN1Primitive.fromByteArray(getEncoded());
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Number of components (0 for a primitive type). */
  public int countComponents() {
    return 0;
  }

  /** The component at the index; only constructed types have components. */
  public ASN1Object getComponentAt(int index) {
    throw new IndexOutOfBoundsException("not a constructed ASN.1 type: " + getAsnType());
  }

  /** DER encoding. */
  public byte[] getEncoded() {
    try {
      return toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Maps a Bouncy Castle object into this model. */
  public static ASN1Object fromASN1(ASN1Encodable enc) {
    return DerCoder.fromPrimitive(enc.toASN1Primitive());
  }

  public boolean equals(Object o) {
    return o instanceof ASN1Object && toASN1Primitive().equals(((ASN1Object) o).toASN1Primitive());
  }

  public int hashCode() {
    return toASN1Primitive().hashCode();
  }

  public String toString() {
    return String.valueOf(getValue());
  }
}
