// Stand-in for the vendor class iaik.asn1.IA5String: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

/** ASN.1 IA5String; the value (and toString) is the bare string. */
public class IA5String extends ASN1Object {

  private final String value;

  public IA5String(String value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.IA5String;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Primitive toASN1Primitive() {
    return new DERIA5String(value);
  }

  public String toString() {
    return value;
  }
}
