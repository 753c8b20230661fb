// Stand-in for the vendor class iaik.x509.extensions.CRLDistributionPoints: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.CRLDistPoint;

/** The certificate extension cRLDistributionPoints (2.5.29.31). */
public class CRLDistributionPoints extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");

  private CRLDistPoint points = new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[0]);

  public CRLDistributionPoints() {
  }

  /** An Enumeration of DistributionPoint. */
  public Enumeration getDistributionPoints() {
    Vector<DistributionPoint> v = new Vector<>();
    for (org.bouncycastle.asn1.x509.DistributionPoint dp : points.getDistributionPoints()) {
      v.addElement(new DistributionPoint(dp));
    }
    return v.elements();
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      points = CRLDistPoint.getInstance(obj.toParsedPrimitive());
    } catch (RuntimeException e) {
      throw new X509ExtensionException("not CRL distribution points: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(points);
  }
}
