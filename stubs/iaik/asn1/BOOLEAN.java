// Stand-in for the vendor class iaik.asn1.BOOLEAN: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 BOOLEAN; the value is a Boolean. */
public class BOOLEAN extends ASN1Object {

  private final boolean value;

  public BOOLEAN(boolean value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.BOOLEAN;
  }

  public Object getValue() {
    return Boolean.valueOf(value);
  }

  public ASN1Primitive toASN1Primitive() {
    return ASN1Boolean.getInstance(value);
  }
}
