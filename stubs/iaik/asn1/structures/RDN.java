// Stand-in for the vendor class iaik.asn1.structures.RDN: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.x500.style.BCStyle;

/** One relative distinguished name of a Name. */
public class RDN implements ASN1Type {

  private org.bouncycastle.asn1.x500.RDN rdn;

  RDN(org.bouncycastle.asn1.x500.RDN rdn) {
    this.rdn = rdn;
  }

  /** The first attribute type and value. */
  public AVA getAVA() {
    return new AVA(rdn.getFirst());
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      rdn = org.bouncycastle.asn1.x500.RDN.getInstance(obj.toParsedPrimitive());
    } catch (RuntimeException e) {
      throw new CodingException("not an RDN: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(rdn);
  }

  public String toString() {
    return new org.bouncycastle.asn1.x500.X500Name(BCStyle.INSTANCE,
        new org.bouncycastle.asn1.x500.RDN[] {rdn}).toString();
  }

  public boolean equals(Object o) {
    return o instanceof RDN && ((RDN) o).rdn.equals(rdn);
  }

  public int hashCode() {
    return rdn.hashCode();
  }
}
