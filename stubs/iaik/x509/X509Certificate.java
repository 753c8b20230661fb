// Stand-in for the vendor class iaik.x509.X509Certificate: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;

/**
 * An X.509 certificate: parsed from DER/PEM/Base64, or built with the setters and {@link #sign}. Once parsed or
 * signed it is backed by the JDK's certificate.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private static final long serialVersionUID = 1L;

  private BigInteger serialNumber;
  private Name issuer;
  private Name subject;
  private Date notBefore;
  private Date notAfter;
  private PublicKey publicKey;
  private X509Extensions extensions = new X509Extensions();
  private transient java.security.cert.X509Certificate cert;

  public X509Certificate() {
  }

  /** From DER (or PEM) bytes. */
  public X509Certificate(byte[] encoded) throws CertificateException {
    parse(encoded);
  }

  /** From a stream holding DER, PEM or bare Base64. */
  public X509Certificate(InputStream is) throws IOException, CertificateException {
    parse(is.readAllBytes());
  }

  private void parse(byte[] encoded) throws CertificateException {
    set((java.security.cert.X509Certificate) Signing.factory().generateCertificate(Signing.in(encoded)));
  }

  private void set(java.security.cert.X509Certificate c) throws CertificateException {
    Certificate bc = Certificate.getInstance(c.getEncoded());
    cert = c;
    serialNumber = c.getSerialNumber();
    issuer = new Name(X500Name.getInstance(bc.getIssuer()));
    subject = new Name(X500Name.getInstance(bc.getSubject()));
    notBefore = c.getNotBefore();
    notAfter = c.getNotAfter();
    publicKey = c.getPublicKey();
    extensions = X509Extensions.from(bc.getTBSCertificate().getExtensions());
  }

  private java.security.cert.X509Certificate cert() {
    if (cert == null) {
      throw new IllegalStateException("certificate not signed yet");
    }
    return cert;
  }

  /** Reads the certificate from its ASN.1 form. */
  public void decode(ASN1Object obj) throws CodingException {
    try {
      parse(obj.getEncoded());
    } catch (CertificateException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /** The ASN.1 form. */
  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(Certificate.getInstance(toByteArray()));
  }

  /** The DER encoding. */
  public byte[] toByteArray() {
    try {
      return cert().getEncoded();
    } catch (CertificateEncodingException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  // ---- building

  public void setSerialNumber(BigInteger serialNumber) {
    this.serialNumber = serialNumber;
    cert = null;
  }

  public void setIssuerDN(Name issuer) {
    this.issuer = issuer;
    cert = null;
  }

  public void setSubjectDN(Name subject) {
    this.subject = subject;
    cert = null;
  }

  public void setValidNotBefore(Date date) {
    this.notBefore = date;
    cert = null;
  }

  public void setValidNotAfter(Date date) {
    this.notAfter = date;
    cert = null;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
    cert = null;
  }

  /** Adds the extension (replacing one of the same OID). */
  public void addExtension(V3Extension extension) throws X509ExtensionException {
    extensions.addExtension(extension);
    cert = null;
  }

  /** The extension with this OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions.getExtension(oid);
  }

  /** Signs the certificate (X.509 v3) with the issuer's key. */
  public void sign(AlgorithmID algorithm, PrivateKey issuerKey)
      throws CertificateException, InvalidKeyException, NoSuchAlgorithmException {
    if (serialNumber == null || issuer == null || subject == null || notBefore == null || notAfter == null
        || publicKey == null) {
      throw new CertificateException("serial number, issuer, subject, validity and public key must be set");
    }
    try {
      X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer.toX500Name(), serialNumber, notBefore,
          notAfter, subject.toX500Name(), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
      for (Enumeration e = extensions.listExtensions(); e.hasMoreElements();) {
        b.addExtension(((V3Extension) e.nextElement()).toExtension());
      }
      set((java.security.cert.X509Certificate) Signing.factory()
          .generateCertificate(Signing.in(b.build(Signing.signer(algorithm, issuerKey)).getEncoded())));
    } catch (IOException | X509ExtensionException | RuntimeException e) {
      throw new CertificateException("cannot sign certificate: " + e, e);
    }
  }

  // ---- verifying

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert().verify(key);
  }

  /** Verifies with the default JCA providers (the callers name "IAIK"). */
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    // sigProvider is never used here, so a provider name that is not installed does not raise
    // NoSuchProviderException. This differs from the java.security.cert.X509Certificate contract,
    // which verifies with the named provider's engine and throws that exception when no such
    // provider exists.
    cert().verify(key);
  }

  /** Verifies with the certificate's own key: SignatureException when it is not self-signed. */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    try {
      cert().verify(getPublicKey());
    } catch (InvalidKeyException e) {
      throw new SignatureException("not signed by its own key: " + e.getMessage());
    }
  }

  // ---- reading

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public Name getIssuerDN() {
    return issuer;
  }

  public Name getSubjectDN() {
    return subject;
  }

  public Date getNotBefore() {
    return notBefore;
  }

  public Date getNotAfter() {
    return notAfter;
  }

  /** The subject key; an RSA key is an iaik.security.rsa.RSAPublicKey. */
  public PublicKey getPublicKey() {
    if (publicKey instanceof java.security.interfaces.RSAPublicKey
        && !(publicKey instanceof iaik.security.rsa.RSAPublicKey)) {
      java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) publicKey;
      return new iaik.security.rsa.RSAPublicKey(k.getModulus(), k.getPublicExponent());
    }
    return publicKey;
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    checkValidity(new Date());
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    if (date.before(notBefore)) {
      throw new CertificateNotYetValidException("not valid before " + notBefore);
    }
    if (date.after(notAfter)) {
      throw new CertificateExpiredException("not valid after " + notAfter);
    }
  }

  public int getVersion() {
    return cert().getVersion();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert().getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert().getSignature();
  }

  public String getSigAlgName() {
    return cert().getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert().getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert().getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert().getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert().getSubjectUniqueID();
  }

  /** The 9 key usage bits (or more), null without the extension. */
  public boolean[] getKeyUsage() {
    return cert().getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert().getBasicConstraints();
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    if (cert == null) {
      throw new CertificateEncodingException("certificate not signed yet");
    }
    return cert.getEncoded();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert().hasUnsupportedCriticalExtension();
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
    return cert != null ? cert.toString()
        : "unsigned X.509 certificate: subject " + subject + ", issuer " + issuer + ", serial " + serialNumber;
  }
}
