// Stand-in for the vendor class iaik.asn1.structures.GeneralNames: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.SEQUENCE;

import org.bouncycastle.asn1.ASN1String;

/** A SEQUENCE of GeneralName. */
public class GeneralNames implements ASN1Type {

  private final Vector<GeneralName> names = new Vector<>();

  public GeneralNames() {
  }

  public GeneralNames(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  GeneralNames(org.bouncycastle.asn1.x509.GeneralNames gns) {
    for (org.bouncycastle.asn1.x509.GeneralName gn : gns.getNames()) {
      names.addElement(new GeneralName(gn));
    }
  }

  public void addName(GeneralName name) {
    names.addElement(name);
  }

  public Enumeration getNames() {
    return names.elements();
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      names.clear();
      for (org.bouncycastle.asn1.x509.GeneralName gn
          : org.bouncycastle.asn1.x509.GeneralNames.getInstance(obj.toParsedPrimitive()).getNames()) {
        names.addElement(new GeneralName(gn));
      }
    } catch (RuntimeException e) {
      throw new CodingException("not GeneralNames: " + e.getMessage());
    }
  }

  /**
   * A SEQUENCE of CON_SPEC, one per name, tagged with the name's type: the inner object is the Name's
   * SEQUENCE for directoryName (explicit), an IA5String for the string types (implicit).
   */
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (GeneralName n : names) {
      org.bouncycastle.asn1.x509.GeneralName gn = n.toBC();
      int tag = gn.getTagNo();
      if (tag == GeneralName.directoryName) {
        seq.addComponent(new CON_SPEC(tag, ((Name) n.getName()).toASN1Object(), false));
      } else if (gn.getName() instanceof ASN1String) {
        seq.addComponent(new CON_SPEC(tag, new IA5String(((ASN1String) gn.getName()).getString()), true));
      } else {
        seq.addComponent(new CON_SPEC(tag, ASN1Object.fromASN1(gn.getName()), true));
      }
    }
    return seq;
  }

  /** Bouncy Castle's form. */
  public org.bouncycastle.asn1.x509.GeneralNames toGeneralNames() {
    org.bouncycastle.asn1.x509.GeneralName[] a = new org.bouncycastle.asn1.x509.GeneralName[names.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = names.elementAt(i).toBC();
    }
    return new org.bouncycastle.asn1.x509.GeneralNames(a);
  }

  public String toString() {
    return names.toString();
  }
}
