// Stand-in for the vendor class iaik.x509.X509CRL: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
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
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.operator.ContentSigner;

/**
 * An X.509 CRL (v2): parsed from DER/PEM, or built (issuer, dates, entries) and {@link #sign signed}. The entries
 * can be listed and copied into another CRL.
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
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    is.transferTo(bos);
    parse(bos.toByteArray());
  }

  private void parse(byte[] encoded) throws CRLException {
    java.security.cert.X509CRL c;
    try {
      try {
        c = (java.security.cert.X509CRL) Signing.factory().generateCRL(Signing.in(encoded));
      } catch (CRLException e) {
        byte[] der = X509Certificate.base64(encoded);
        if (der == null) {
          throw e;
        }
        c = (java.security.cert.X509CRL) Signing.factory().generateCRL(Signing.in(der));
      }
    } catch (java.security.cert.CertificateException e) {
      throw new CRLException(e.toString());
    }
    set(c);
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

  public void addExtension(V3Extension extension) {
    extensions.addExtension(extension);
    crl = null;
  }

  /** Signs the CRL with the issuer's key. */
  public void sign(AlgorithmID algorithm, PrivateKey issuerKey)
      throws CRLException, InvalidKeyException, NoSuchAlgorithmException {
    if (issuer == null || thisUpdate == null) {
      throw new CRLException("issuer and thisUpdate must be set");
    }
    signatureAlgorithm = algorithm;
    ContentSigner signer = Signing.signer(algorithm, issuerKey);
    try {
      ASN1EncodableVector tbs = new ASN1EncodableVector();
      tbs.add(new ASN1Integer(1));
      tbs.add(algorithm.toAlgorithmIdentifier());
      tbs.add(issuer.toX500Name());
      tbs.add(new Time(thisUpdate));
      if (nextUpdate != null) {
        tbs.add(new Time(nextUpdate));
      }
      if (!entries.isEmpty()) {
        ASN1EncodableVector rc = new ASN1EncodableVector();
        for (RevokedCertificate e : entries) {
          rc.add(e.toSequence());
        }
        tbs.add(new DERSequence(rc));
      }
      if (extensions.countExtensions() > 0) {
        tbs.add(new DERTaggedObject(true, 0, extensions.toExtensions()));
      }
      DERSequence tbsSeq = new DERSequence(tbs);
      try (OutputStream os = signer.getOutputStream()) {
        os.write(tbsSeq.getEncoded(ASN1Encoding.DER));
      }
      ASN1EncodableVector all = new ASN1EncodableVector();
      all.add(tbsSeq);
      all.add(algorithm.toAlgorithmIdentifier());
      all.add(new DERBitString(signer.getSignature()));
      set((java.security.cert.X509CRL) Signing.factory()
          .generateCRL(Signing.in(new DERSequence(all).getEncoded(ASN1Encoding.DER))));
    } catch (IOException | X509ExtensionException | java.security.cert.CertificateException | RuntimeException e) {
      throw new CRLException("cannot sign CRL: " + e, e);
    }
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

  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  public byte[] getEncoded() throws CRLException {
    if (crl == null) {
      throw new CRLException("CRL not signed yet");
    }
    return crl.getEncoded();
  }

  /** The DER encoding. */
  public byte[] toByteArray() {
    try {
      return getEncoded();
    } catch (CRLException e) {
      throw new IllegalStateException(e.getMessage());
    }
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

  /** Verifies with the provider's signature; "IAIK" means the default JCA providers. */
  public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    if (sigProvider == null || "IAIK".equals(sigProvider)) {
      crl().verify(key);
    } else {
      crl().verify(key, sigProvider);
    }
  }

  public int getVersion() {
    return 2;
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
