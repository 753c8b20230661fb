// Stand-in for the vendor class iaik.asn1.structures.AVA: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** An attribute type and value of an RDN. */
public class AVA {

  private final AttributeTypeAndValue atv;

  AVA(AttributeTypeAndValue atv) {
    this.atv = atv;
  }

  public ObjectID getType() {
    return new ObjectID(atv.getType().getId());
  }

  /** The value; its toString() is the bare string. */
  public Object getValue() {
    return valueString(atv);
  }

  static String valueString(AttributeTypeAndValue atv) {
    if (atv.getValue() instanceof ASN1String) {
      return ((ASN1String) atv.getValue()).getString();
    }
    return IETFUtils.valueToString(atv.getValue());
  }

  public String toString() {
    return atv.getType().getId() + "=" + valueString(atv);
  }
}
