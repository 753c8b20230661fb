// Stand-in for the vendor class iaik.x509.X509CRL: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;

/**
 * An X.509 CRL: parsed from DER/PEM, or built unsigned (issuer, dates, entries). The entries can be listed and
 * copied into another CRL.
 */
public class X509CRL extends java.security.cert.X509CRL {

  private Name issuer;
  private AlgorithmID signatureAlgorithm;
  private Date thisUpdate;
  private Date nextUpdate;
  private final Vector<RevokedCertificate> entries = new Vector<>();
  private X509Extensions extensions = new X509Extensions();
  private java.security.cert.X509CRL crl;

  public X509CRL() {
  }

  /** From DER (or PEM) bytes. */
  public X509CRL(byte[] encoded) throws CRLException {
    parse(encoded);
  }

  /** From a stream holding DER, PEM or bare Base64. */
  public X509CRL(InputStream is) throws CRLException, IOException {
    parse(is.readAllBytes());
  }

  private void parse(byte[] encoded) throws CRLException {
    try {
      set((java.security.cert.X509CRL) Signing.factory().generateCRL(Signing.in(encoded)));
    } catch (java.security.cert.CertificateException e) {
      throw new CRLException(e.toString());
    }
  }

  private void set(java.security.cert.X509CRL c) throws CRLException {
    CertificateList cl = CertificateList.getInstance(c.getEncoded());
    TBSCertList tbs = cl.getTBSCertList();
    issuer = new Name(X500Name.getInstance(tbs.getIssuer()));
    try {
      signatureAlgorithm = new AlgorithmID(ASN1Object.fromASN1(cl.getSignatureAlgorithm()));
    } catch (CodingException e) {
      throw new CRLException(e.getMessage());
    }
    thisUpdate = tbs.getThisUpdate().getDate();
    nextUpdate = tbs.getNextUpdate() == null ? null : tbs.getNextUpdate().getDate();
    entries.clear();
    for (TBSCertList.CRLEntry e : tbs.getRevokedCertificates()) {
      entries.addElement(new RevokedCertificate(e));
    }
    extensions = X509Extensions.from(tbs.getExtensions());
    crl = c;
  }

  private java.security.cert.X509CRL crl() {
    if (crl == null) {
      throw new IllegalStateException("CRL not signed yet");
    }
    return crl;
  }

  // ---- building

  public void setIssuerDN(Principal issuer) {
    javax.security.auth.x500.X500Principal p = issuer instanceof javax.security.auth.x500.X500Principal
        ? (javax.security.auth.x500.X500Principal) issuer
        : issuer instanceof Name || issuer == null ? null : new javax.security.auth.x500.X500Principal(issuer.getName());
    this.issuer = p == null ? (Name) issuer : new Name(X500Name.getInstance(p.getEncoded()));
    crl = null;
  }

  public void setSignatureAlgorithm(AlgorithmID signatureAlgorithm) {
    this.signatureAlgorithm = signatureAlgorithm;
    crl = null;
  }

  public void setThisUpdate(Date thisUpdate) {
    this.thisUpdate = thisUpdate;
    crl = null;
  }

  public void setNextUpdate(Date nextUpdate) {
    this.nextUpdate = nextUpdate;
    crl = null;
  }

  public void addCertificate(RevokedCertificate entry) {
    entries.addElement(entry);
    crl = null;
  }

  // ---- reading

  public Name getIssuerDN() {
    return issuer;
  }

  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  public Date getThisUpdate() {
    return thisUpdate;
  }

  public Date getNextUpdate() {
    return nextUpdate;
  }

  /** The entries (an Enumeration of RevokedCertificate). */
  public Enumeration listCertificates() {
    return entries.elements();
  }

  /** The entry for this serial number, or null. */
  public RevokedCertificate getRevokedCertificate(BigInteger serialNumber) {
    for (RevokedCertificate e : entries) {
      if (e.getSerialNumber().equals(serialNumber)) {
        return e;
      }
    }
    return null;
  }

  /** The entry for the certificate's serial number, or null. */
  public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
    return getRevokedCertificate(cert.getSerialNumber());
  }

  public Set<? extends X509CRLEntry> getRevokedCertificates() {
    return entries.isEmpty() ? null : new LinkedHashSet<>(entries);
  }

  public boolean isRevoked(Certificate cert) {
    return cert instanceof java.security.cert.X509Certificate
        && containsCertificate((java.security.cert.X509Certificate) cert) != null;
  }

  public byte[] getEncoded() throws CRLException {
    if (crl == null) {
      throw new CRLException("CRL not signed yet");
    }
    return crl.getEncoded();
  }

  public void writeTo(OutputStream os) throws IOException {
    try {
      os.write(getEncoded());
    } catch (CRLException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    crl().verify(key);
  }

  /** Verifies with the default JCA providers (the callers name "IAIK"). */
  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    // sigProvider is never used here, so a provider name that is not installed does not raise
    // NoSuchProviderException. This differs from the java.security.cert.X509CRL contract, which
    // verifies with the named provider's engine and throws that exception when no such provider
    // exists.
    crl().verify(key);
  }

  public int getVersion() {
    return crl().getVersion();
  }

  public byte[] getTBSCertList() throws CRLException {
    return crl().getTBSCertList();
  }

  public byte[] getSignature() {
    return crl().getSignature();
  }

  public String getSigAlgName() {
    return signatureAlgorithm == null ? null : signatureAlgorithm.getName();
  }

  public String getSigAlgOID() {
    return signatureAlgorithm == null ? null : signatureAlgorithm.getAlgorithm().getID();
  }

  public byte[] getSigAlgParams() {
    return crl().getSigAlgParams();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return crl != null && crl.hasUnsupportedCriticalExtension();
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
    StringBuilder sb = new StringBuilder("X.509 CRL issuer: ").append(issuer)
        .append("\nthisUpdate: ").append(thisUpdate).append("\nnextUpdate: ").append(nextUpdate)
        .append("\nsignature algorithm: ").append(signatureAlgorithm);
    for (RevokedCertificate e : entries) {
      sb.append("\n  ").append(e);
    }
    return sb.toString();
  }
}
