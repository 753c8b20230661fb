// Stand-in for the vendor class iaik.x509.extensions.BasicConstraints: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** The certificate extension basicConstraints (2.5.29.19). */
public class BasicConstraints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

  private boolean ca;
  private int pathLenConstraint = -1;

  public BasicConstraints() {
  }

  /** pathLenConstraint -1: none. */
  public BasicConstraints(boolean ca, int pathLenConstraint) {
    this.ca = ca;
    this.pathLenConstraint = pathLenConstraint;
  }

  public boolean ca() {
    return ca;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      org.bouncycastle.asn1.x509.BasicConstraints bc =
          org.bouncycastle.asn1.x509.BasicConstraints.getInstance(obj.toParsedPrimitive());
      ca = bc.isCA();
      pathLenConstraint = bc.getPathLenConstraint() == null ? -1 : bc.getPathLenConstraint().intValue();
    } catch (RuntimeException e) {
      throw new X509ExtensionException("not basic constraints: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(ca && pathLenConstraint >= 0
        ? new org.bouncycastle.asn1.x509.BasicConstraints(pathLenConstraint)
        : new org.bouncycastle.asn1.x509.BasicConstraints(ca));
  }
}
