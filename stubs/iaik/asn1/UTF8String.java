// Stand-in for the vendor class iaik.asn1.UTF8String: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERUTF8String;

/** ASN.1 UTF8String; the value is a String. */
public class UTF8String extends ASN1Object {

  private final String value;

  public UTF8String(String value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.UTF8String;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Primitive toASN1Primitive() {
    return new DERUTF8String(value);
  }
}
