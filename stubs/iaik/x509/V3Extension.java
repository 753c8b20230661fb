// Stand-in for the vendor class iaik.x509.V3Extension: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;

/** An X.509 v3 (certificate, CRL or CRL entry) extension: its value is an ASN.1 object. */
public abstract class V3Extension {

  private boolean critical;

  /** The extension's OID. */
  public abstract ObjectID getObjectID();

  /** Reads the extension value. */
  public abstract void init(ASN1Object obj) throws X509ExtensionException;

  /** The extension value. */
  public abstract ASN1Object toASN1Object() throws X509ExtensionException;

  public boolean isCritical() {
    return critical;
  }

  public void setCritical(boolean critical) {
    this.critical = critical;
  }

  public String toString() {
    try {
      return getObjectID().getName() + (critical ? " (critical): " : ": ") + toASN1Object();
    } catch (X509ExtensionException e) {
      return getObjectID().getName();
    }
  }

  /** Bouncy Castle's form. */
  public Extension toExtension() throws X509ExtensionException {
    try {
      return new Extension(new ASN1ObjectIdentifier(getObjectID().getID()), critical, toASN1Object().getEncoded());
    } catch (RuntimeException e) {
      throw new X509ExtensionException("cannot encode extension " + getObjectID().getID() + ": " + e.getMessage());
    }
  }

  /** The extension class for a Bouncy Castle extension (a generic one for OIDs without a class here). */
  static V3Extension create(Extension ext) {
    String oid = ext.getExtnId().getId();
    V3Extension v;
    if (oid.equals(ReasonCode.oid.getID())) {
      v = new ReasonCode();
    } else if (oid.equals(SubjectAltName.oid.getID())) {
      v = new SubjectAltName();
    } else if (oid.equals(BasicConstraints.oid.getID())) {
      v = new BasicConstraints();
    } else if (oid.equals(ExtendedKeyUsage.oid.getID())) {
      v = new ExtendedKeyUsage();
    } else if (oid.equals(CRLDistributionPoints.oid.getID())) {
      v = new CRLDistributionPoints();
    } else {
      v = new Unknown(new ObjectID(oid));
    }
    ASN1Object value = null;
    try {
      value = ASN1Object.fromASN1(ASN1Primitive.fromByteArray(ext.getExtnValue().getOctets()));
      v.init(value);
    } catch (Exception e) {
      // kept unread; getExtension reports it
      Unknown u = new Unknown(new ObjectID(oid));
      u.value = value;
      u.error = "cannot read extension " + oid + ": " + e;
      v = u;
    }
    v.setCritical(ext.isCritical());
    return v;
  }

  /** An extension without its own class: keeps its value. */
  static final class Unknown extends V3Extension {
    private final ObjectID oid;
    private ASN1Object value;
    String error;

    Unknown(ObjectID oid) {
      this.oid = oid;
    }

    public ObjectID getObjectID() {
      return oid;
    }

    public void init(ASN1Object obj) {
      value = obj;
    }

    public ASN1Object toASN1Object() {
      return value;
    }
  }
}
