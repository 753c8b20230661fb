// Stand-in for the vendor class iaik.x509.RevokedCertificate: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Set;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;

/** One entry of a CRL: serial number, revocation date and entry extensions. */
public class RevokedCertificate extends java.security.cert.X509CRLEntry {

  private final BigInteger serialNumber;
  private final Date revocationDate;
  private X509Extensions extensions = new X509Extensions();

  public RevokedCertificate(BigInteger serialNumber, Date revocationDate) {
    this.serialNumber = serialNumber;
    this.revocationDate = revocationDate;
  }

  RevokedCertificate(TBSCertList.CRLEntry entry) {
    this(entry.getUserCertificate().getValue(), entry.getRevocationDate().getDate());
    extensions = X509Extensions.from(entry.getExtensions());
  }

  /** The entry extension with this OID (e.g. ReasonCode.oid), or null (also when it cannot be read). */
  public V3Extension getExtension(ObjectID oid) {
    try {
      return extensions.getExtension(oid);
    } catch (X509ExtensionInitException e) {
      return null;
    }
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public Date getRevocationDate() {
    return revocationDate;
  }

  public boolean hasExtensions() {
    return extensions.countExtensions() > 0;
  }

  // the entry as in a TBSCertList
  DERSequence toSequence() throws X509ExtensionException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new ASN1Integer(serialNumber));
    v.add(new Time(revocationDate));
    if (hasExtensions()) {
      v.add(extensions.toExtensions());
    }
    return new DERSequence(v);
  }

  public byte[] getEncoded() throws CRLException {
    try {
      return toSequence().getEncoded(ASN1Encoding.DER);
    } catch (IOException | X509ExtensionException e) {
      throw new CRLException(e.toString());
    }
  }

  public boolean hasUnsupportedCriticalExtension() {
    Set<String> c = extensions.oids(true);
    return c != null && !c.isEmpty();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return extensions.oids(true);
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return extensions.oids(false);
  }

  public byte[] getExtensionValue(String oid) {
    return extensions.value(oid);
  }

  public String toString() {
    return "serial " + serialNumber.toString(16) + " revoked " + revocationDate
        + (hasExtensions() ? " " + extensions : "");
  }
}
