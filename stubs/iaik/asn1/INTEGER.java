// Stand-in for the vendor class iaik.asn1.INTEGER: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 INTEGER; the value is a BigInteger. */
public class INTEGER extends ASN1Object {

  private final BigInteger value;

  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  public INTEGER(BigInteger value) {
    this.value = value;
  }

  public ASN getAsnType() {
    return ASN.INTEGER;
  }

  public Object getValue() {
    return value;
  }

  public ASN1Primitive toASN1Primitive() {
    return new ASN1Integer(value);
  }
}
