package iaik.apps.trustmanager;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates (Bouncy Castle) and trust-manager homes for the trust-manager tests. */
public final class Pki {

  public static final long DAY = 86400000L;
  private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

  public static KeyPair rsa() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    return g.generateKeyPair();
  }

  /** A certificate; ku &lt; 0 leaves out key usage, email null leaves out the subject alt name. */
  public static X509Certificate cert(String subject, String issuer, PublicKey key, PrivateKey signer,
      boolean ca, Date from, Date to, int ku, KeyPurposeId[] eku, String email) throws Exception {
    JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer),
        BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, new X500Name(subject), key);
    if (ca) b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    if (ku >= 0) b.addExtension(Extension.keyUsage, true, new KeyUsage(ku));
    if (eku != null) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(eku));
    if (email != null)
      b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
    byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded();
    return new X509Certificate(der);
  }

  public static X509Certificate root(String subject, KeyPair kp) throws Exception {
    return cert(subject, subject, kp.getPublic(), kp.getPrivate(), true, new Date(System.currentTimeMillis() - DAY),
        new Date(System.currentTimeMillis() + 365 * DAY), KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null);
  }

  public static X509Certificate ee(String subject, X509Certificate issuer, PrivateKey signer, String email) throws Exception {
    return cert(subject, name(issuer).toString(), rsa().getPublic(), signer, false,
        new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 100 * DAY),
        KeyUsage.digitalSignature | KeyUsage.keyEncipherment, null, email);
  }

  private static X500Name name(X509Certificate c) {
    return X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
  }

  /** A CRL of issuer valid for a day, listing the given serial numbers. */
  public static X509CRL crl(X509Certificate issuer, PrivateKey key, BigInteger... revoked) throws Exception {
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(name(issuer),
        new Date(now.getTime() - 60000));
    b.setNextUpdate(new Date(now.getTime() + DAY));
    for (BigInteger s : revoked) b.addCRLEntry(s, new Date(now.getTime() - 30000), 0);
    return new X509CRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded());
  }

  /**
   * Job 1: an empty home in dir (as TrustManagerWrapper.makeEmptyFiles does), then job 2: loaded
   * through the API. The trust manager's state is static, so every test starts with this.
   */
  public static TrustmanagerAPI home(Path dir, String pw) throws Exception {
    Security.addProvider(new IAIK());
    TrustedTime.init(null, null);
    TrustEnv.localDirs_are_available = true;
    TrustEnv.isGUI = false;
    Integrity.setPassword(pw.toCharArray());
    TrustEnv.initialize(dir.toString());
    new CertStore();
    new TrustStore();
    new CRLManager();
    Trustmanager.store();
    TrustmanagerAPI api = new TrustmanagerAPI();
    api.load(dir.toString(), pw.toCharArray());
    return api;
  }
}
