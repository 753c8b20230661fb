// Stand-in for the vendor class iaik.asn1.CON_SPEC: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERTaggedObject;

/** A context-specific tagged object holding one inner object. */
public class CON_SPEC extends ConstructedType {

  private final ASN asnType;
  private final boolean implicit;

  public CON_SPEC(int tag, ASN1Object inner, boolean implicit) {
    this.asnType = new ASN(tag, "CONTEXT SPECIFIC");
    this.implicit = implicit;
    addComponent(inner);
  }

  public ASN getAsnType() {
    return asnType;
  }

  /** The inner object. */
  public Object getValue() {
    return getComponentAt(0);
  }

  public ASN1Primitive toASN1Primitive() {
    return new DERTaggedObject(!implicit, asnType.getTag(), getComponentAt(0).toASN1Primitive());
  }
}
