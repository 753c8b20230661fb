// Stand-in for the vendor class iaik.asn1.ENUMERATED: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 ENUMERATED; the value is an Integer. */
public class ENUMERATED extends ASN1Object {

  private final int value;

  public ENUMERATED(int value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.ENUMERATED;
  }

  public Object getValue() {
    return Integer.valueOf(value);
  }

  public ASN1Primitive toASN1Primitive() {
    return new ASN1Enumerated(value);
  }
}
