// Stand-in for the vendor class iaik.asn1.structures.GeneralName: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

/** One GeneralName (RFC 5280): a type (the CHOICE tag) and a name. */
public class GeneralName {

  public static final int otherName = 0;
  public static final int rfc822Name = 1;
  public static final int dNSName = 2;
  public static final int x400Address = 3;
  public static final int directoryName = 4;
  public static final int ediPartyName = 5;
  public static final int uniformResourceIdentifier = 6;
  public static final int iPAddress = 7;
  public static final int registeredID = 8;

  private final org.bouncycastle.asn1.x509.GeneralName gn;

  /** type and name: a String for rfc822Name, dNSName, URI, iPAddress, registeredID; a Name for directoryName. */
  public GeneralName(int type, Object name) {
    if (name instanceof Name) {
      gn = new org.bouncycastle.asn1.x509.GeneralName(type, ((Name) name).toX500Name());
    } else if (name instanceof ASN1Object) {
      gn = new org.bouncycastle.asn1.x509.GeneralName(type, ((ASN1Object) name).toASN1Primitive());
    } else {
      gn = new org.bouncycastle.asn1.x509.GeneralName(type, String.valueOf(name));
    }
  }

  GeneralName(org.bouncycastle.asn1.x509.GeneralName gn) {
    this.gn = gn;
  }

  public int getType() {
    return gn.getTagNo();
  }

  /** A Name for directoryName, a String for string types, else the ASN.1 object. */
  public Object getName() {
    ASN1Encodable n = gn.getName();
    switch (gn.getTagNo()) {
      case directoryName:
        return new Name(X500Name.getInstance(n));
      case rfc822Name:
      case dNSName:
      case uniformResourceIdentifier:
        return ((ASN1String) n).getString();
      case registeredID:
        return new iaik.asn1.ObjectID(((org.bouncycastle.asn1.ASN1ObjectIdentifier) n).getId());
      default:
        return ASN1Object.fromASN1(n);
    }
  }

  org.bouncycastle.asn1.x509.GeneralName toBC() {
    return gn;
  }

  public boolean equals(Object o) {
    return o instanceof GeneralName && ((GeneralName) o).gn.equals(gn);
  }

  public int hashCode() {
    return gn.hashCode();
  }

  public String toString() {
    return gn.toString();
  }
}
