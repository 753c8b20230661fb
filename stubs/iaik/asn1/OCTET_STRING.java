// Stand-in for the vendor class iaik.asn1.OCTET_STRING: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/** ASN.1 OCTET STRING; the value is a byte[]. */
public class OCTET_STRING extends ASN1Object {

  private final byte[] value;

  public OCTET_STRING(byte[] value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.OCTET_STRING;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Primitive toASN1Primitive() {
    return new DEROctetString(value);
  }
}
