// Stand-in for the vendor class iaik.asn1.SEQUENCE: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/** ASN.1 SEQUENCE. */
public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
  }

  public ASN getAsnType() {
    return ASN.SEQUENCE;
  }

  public ASN1Primitive toASN1Primitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object o : content) {
      v.add(o.toASN1Primitive());
    }
    return new DERSequence(v);
  }
}
