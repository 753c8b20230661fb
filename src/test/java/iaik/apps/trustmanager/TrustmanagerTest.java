/*
 * Tests the trust manager against a fresh home in the JUnit temp directory for each test. The
 * certificates are made once for the whole class. Most tests get a TrustmanagerAPI from
 * TestPki.home and then call it alongside the static Trustmanager, TrustStore and TrustEnv
 * methods, so the answers depend on process-wide static state as much as on the instance. Chain,
 * key usage and revocation answers change only after trust marks the root's record as trusted or
 * mistrusted and writes it back. makeEmptyFiles runs in a separate JVM, so its System.exit cannot
 * end the test run.
 */
package iaik.apps.trustmanager;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.sdk.ReadCertStore;
import iaik.apps.trustmanager.trust.CertIdentifier;
import iaik.apps.trustmanager.trust.PurposeProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The trust manager's stores, trust, chains, key usage, validity and revocation, each through the project's own calls. */
@Timeout(120)
class TrustmanagerTest {

  /**
   * JUnit supplies a new, empty directory for each test, so files one test stores are never seen
   * by another.
   */
  @TempDir Path dir;

  /**
   * Shared by all tests. trustedKeyUsage and revocationFromStoredCrl use the root's private key to
   * issue more certificates and a CRL under root.
   */
  static KeyPair rootKp;
  static X509Certificate root, ee;

  /**
   * Runs once for the class. It builds a root and an end entity signed by it, and the end entity
   * carries a mixed-case e-mail address.
   */
  @BeforeAll
  static void certs() throws Exception {
    TestPki pki = new TestPki("CN=Test Root,O=Test,C=AT", "CN=Alice Smith,O=Test,C=AT", TestPki.DS | TestPki.KE, "Alice@Example.org");
    rootKp = pki.caKeys;
    root = pki.ca;
    ee = pki.ee;
  }

  /**
   * Gives the home as a path string, the form that load and TrustEnv.load take.
   */
  private String h() { return dir.toString(); }

  /**
   * Fetches the certificate's record, sets the trust flag, switches its own revocation
   * verification off and replaces its purposes with a set in which all fourteen setters are
   * called. It then writes the record back through putTrustRecord and returns it.
   */
  private static TrustRecord trust(X509Certificate cert, boolean trusted) {
    TrustRecord r = TrustStore.getTrustRecord(cert);
    if (trusted) r.getTrustProperties().setTrusted(); else r.getTrustProperties().setMistrusted();
    r.getTrustProperties().setRevVerification(false);
    PurposeProperties p = new PurposeProperties();
    // Every purpose is granted, so trustedKeyUsage can read keyCertSign, timeStamping and
    // nonRepudiation from the root's record.
    p.setKeyAgreement(); p.setEncipherOnly(); p.setDecipherOnly(); p.setKeyEncipherment(); p.setDataEncipherment();
    p.setDigitalSignature(); p.setNonRepudiation(); p.setKeyCertSign(); p.setCRLSign(); p.setWebServerAuthen();
    p.setWebClientAuthen(); p.setCodeSigning(); p.setEMailProtection(); p.setTimeStamping();
    r.setPurposeProperties(p);
    Trustmanager.putTrustRecord(r);
    return r;
  }

  @Test
  void createEmptyHome_isEmptyAndHasCrlDir() throws Exception {
    // A first home with a certificate is left loaded, so that the home made after it can be
    // checked for carrying that certificate over.
    TestPki.home(dir.resolve("a"), "pw").putCertificate(ee);     // a loaded home with a certificate
    Path b = dir.resolve("b");                                 // does not exist yet
    // The integrity password is set before TrustEnv and the three stores are initialised for the
    // directory that does not exist yet.
    Integrity.setPassword("pw".toCharArray());
    TrustEnv.initialize(b.toString());
    new CertStore();
    new TrustStore();
    new CRLManager();                                          // needs b/CRL_DIR
    // Storing writes trust.sys, trust.dat, cert.dat and crl.dat, and each of the four must come
    // out non-empty.
    Trustmanager.store();
    for (String f : new String[] {"trust.sys", "trust.dat", "cert.dat", "crl.dat"})
      assertTrue(Files.size(b.resolve(f)) > 0, f);
    assertTrue(Files.isDirectory(b.resolve("CRL_DIR")));
    ReadCertStore rcs = new ReadCertStore();
    rcs.read(b.resolve("cert.dat").toString());
    // Reading b's cert.dat directly gives no e-mail addresses, so the end entity put into home a
    // did not reach b.
    assertNull(rcs.getEmailAdresses(), "the new home holds the other home's certificates");
    assertTrue(TrustStore.isEmpty());
  }

  @Test
  void loadChecksPassword() throws Exception {
    TestPki.home(dir, "secret");
    // load accepts the path of trust.sys as well as the home directory itself, as the next line
    // shows.
    new TrustmanagerAPI().load(h() + "/trust.sys", "secret".toCharArray());
    assertThrows(TrustmanagerException.class, () -> new TrustmanagerAPI().load(h(), "other".toCharArray()));
    // A wrong password gives TrustmanagerException, while a home directory that does not exist
    // gives IOException.
    assertThrows(java.io.IOException.class, () -> new TrustmanagerAPI().load(dir.resolve("none").toString(), "secret".toCharArray()));
  }

  @Test
  void storeThenLoadShowsCertificate() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    assertFalse(api.isModified());
    // store on an instance that was never loaded throws IOException, even while another home is
    // open.
    assertThrows(java.io.IOException.class, () -> new TrustmanagerAPI().store());
    api.putCertificate(ee);
    assertTrue(api.isModified());
    api.store();
    assertFalse(api.isModified());
    TrustmanagerAPI api2 = new TrustmanagerAPI();
    api2.load(h(), "pw".toCharArray());
    assertEquals(1, api2.getCertificates("alice@example.org").length);
    // After the store, a file cert.da~ exists beside cert.dat.
    assertTrue(Files.exists(dir.resolve("cert.da~")));
  }

  @Test
  void loadIfNecessaryReloadsModifiedStores() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificate(ee);                                    // not stored
    // The unstored change is dropped by reloading from disk: the modified flag is cleared and a
    // lookup by the end entity's subject gives null.
    Trustmanager.load_if_necessary();
    assertFalse(api.isModified());
    assertNull(api.getCertificates((Name) ee.getSubjectDN()));
  }

  @Test
  void changePassword() throws Exception {
    TestPki.home(dir, "p1");
    // changePassword checks the old password first. Only after a successful change does the home
    // load with p2 and refuse p1.
    assertThrows(TrustmanagerException.class, () -> TrustmanagerAPI.changePassword("bad".toCharArray(), "p2".toCharArray()));
    TrustmanagerAPI.changePassword("p1".toCharArray(), "p2".toCharArray());
    new TrustmanagerAPI().load(h(), "p2".toCharArray());
    assertThrows(TrustmanagerException.class, () -> new TrustmanagerAPI().load(h(), "p1".toCharArray()));
  }

  @Test
  void importAndRemove() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {root, ee});
    // Imported certificates start with neutral trust records.
    assertTrue(TrustStore.getTrustRecord(ee).getTrustProperties().isNeutral());
    assertTrue(TrustStore.getTrustRecord(root).getTrustProperties().isNeutral());
    // The end entity is last in the imported array, so its hash is the one returned as the last
    // imported.
    assertArrayEquals(TrustmanagerUtils.makeCertHash(ee), Trustmanager.getHashofLastImportedCert());
    // Removal drops both the certificate and its trust record, while the root stays findable by
    // its name.
    Trustmanager.removeCertificate(ee);
    assertNull(api.getCertificates((Name) ee.getSubjectDN()));
    assertNull(TrustStore.getTrustRecord(ee));
    assertEquals(1, api.getCertificates((Name) root.getSubjectDN()).length);
  }

  @Test
  void removingUnstoredCertificateKeepsOthersUnderItsAlias() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificate(root);
    // The argument has the root's subject but a fresh key and was never stored. The stored root
    // under that name must survive the call.
    Trustmanager.removeCertificate(TestPki.root("CN=Test Root,O=Test,C=AT", TestPki.rsa()));   // same name, not stored
    assertArrayEquals(new X509Certificate[] {root}, api.getCertificates((Name) root.getSubjectDN()));
  }

  @Test
  void reusedCertIdentifierTakesOnlyTheDecodedNames() throws Exception {
    CertIdentifier id = new CertIdentifier(ee);                 // ee has a subject alternative name
    // Decoding into an instance built from ee replaces its subject alternative name with root's
    // absent one, so nothing of ee's is kept.
    id.decode(new CertIdentifier(root).toASN1Object());        // root has none
    assertNull(id.getSubjectAltName());
  }

  @Test
  void trustRecordSurvivesStoreAndLoad() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificate(root);
    TrustRecord r = TrustStore.getTrustRecord(root);
    r.getTrustProperties().setTrusted();
    r.getTrustProperties().setRevVerification(false);
    r.getTrustProperties().setAlwaysGetLatestRevInfo(true);
    r.getTrustProperties().setNote("note");
    PurposeProperties p = new PurposeProperties();
    p.setCodeSigning();
    p.setKeyCertSign();
    r.setPurposeProperties(p);
    Trustmanager.putTrustRecord(r);
    api.store();
    new TrustmanagerAPI().load(h(), "pw".toCharArray());
    TrustRecord back = TrustStore.getTrustRecord(root);
    // An explicitly trusted certificate reads back with explicit status 1.
    assertEquals(1, Trustmanager.getExplicitTrustStatus(root));
    assertFalse(back.getTrustProperties().isRevVerificationSet());
    // Verification of issued certificates was never set here, yet it reads back as true after the
    // round trip.
    assertTrue(back.getTrustProperties().isRevVerificationIssuedCerts());
    assertTrue(back.getTrustProperties().isAlwaysGetLatestRevInfo());
    assertEquals("note", back.getTrustProperties().getNote());
    assertTrue(back.getPurposeProperties().isCodeSigning());
    assertTrue(back.getPurposeProperties().isKeyCertSign());
    // Only code signing and keyCertSign were set, so e-mail protection reads back false.
    assertFalse(back.getPurposeProperties().isEMailProtection());
  }

  @Test
  void trustStatusFollowsChain() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {root, ee});
    // Observed status codes: 0 under a neutral root, 3 under a trusted root, 1 for the trusted
    // root itself, and 4 under a mistrusted root. isTrusted is true only in the trusted case.
    assertEquals(0, Trustmanager.getTrustStatus(ee));
    assertFalse(api.isTrusted(ee));
    trust(root, true);
    assertEquals(3, Trustmanager.getTrustStatus(ee));
    assertEquals(1, Trustmanager.getTrustStatus(root));
    assertTrue(api.isTrusted(ee));
    trust(root, false);
    assertEquals(4, Trustmanager.getTrustStatus(ee));
    assertFalse(api.isTrusted(ee));
  }

  @Test
  void findCertificates() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {root, ee});
    // Lookup by e-mail trims blanks and ignores case. An unknown address gives an empty array,
    // whereas lookups by name elsewhere give null.
    assertEquals(List.of(ee), Arrays.asList(api.getCertificates("  ALICE@example.org ")));
    assertEquals(0, api.getCertificates("bob@example.org").length);
    assertEquals(List.of(root), Arrays.asList(api.getCertificates((Name) root.getSubjectDN())));
    assertEquals(2, api.getCertificates().size());
    assertArrayEquals(new String[] {"alice@example.org"}, api.getEmailAdresses());
  }

  @Test
  void chains() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    // A second root with the same subject but another key is put first, so chain building must
    // pick the root whose key signed ee.
    X509Certificate other = TestPki.root("CN=Test Root,O=Test,C=AT", TestPki.rsa());   // same name, other key
    api.putCertificates(new X509Certificate[] {other, root, ee});
    assertEquals(List.of(ee, root), Arrays.asList(api.getCertificateChain(ee)));
    assertEquals(List.of(root), Arrays.asList(api.getCertificateChain(root)));
    // No trusted chain exists until the root is trusted. A self-signed root has no CA certificate,
    // so getCACertificate gives null.
    assertNull(api.getTrustedCertChain(ee));
    assertEquals(root, Trustmanager.getCACertificate(ee));
    assertNull(Trustmanager.getCACertificate(root));
    trust(root, true);
    assertEquals(List.of(ee, root), Arrays.asList(api.getTrustedCertChain(ee)));
  }

  @Test
  void trustedKeyUsage() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    X509Certificate server = TestPki.cert("CN=Server,O=Test,C=AT", TestPki.rsa().getPublic(), root, rootKp.getPrivate(),
        TestPki.DS | TestPki.KE, false, null,
        Extension.create(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth)));
    // A 512-bit Diffie-Hellman key pair supplies a public key certified with keyAgreement as its
    // only key usage.
    KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
    dh.initialize(512);
    X509Certificate dhCert = TestPki.cert("CN=DH,O=Test,C=AT", dh.generateKeyPair().getPublic(), root, rootKp.getPrivate(),
        KeyUsage.keyAgreement, false, null);
    api.putCertificates(new X509Certificate[] {root, ee, server, dhCert});
    // Before the root is trusted, no key usage is granted at all.
    assertNull(api.getTrustedKeyUsage(ee));
    trust(root, true);

    TrustedKeyUsage k = api.getTrustedKeyUsage(ee);          // KU digitalSignature, keyEncipherment; no EKU
    // ee has no extended key usage, so every extended purpose the trusted root grants is allowed.
    // nonRepudiation, keyCertSign and cRLSign stay false because they are absent from ee's key
    // usage.
    assertTrue(k.digitalSignature && k.encipherment && k.webServerAuthen && k.codeSigning && k.eMailProtection);
    assertFalse(k.nonRepudiation || k.keyCertSign || k.cRLSign);

    k = api.getTrustedKeyUsage(server);                      // EKU serverAuth only
    // With only serverAuth in the extension, webServerAuthen is the single extended purpose left.
    // The key usage purposes are still allowed.
    assertTrue(k.digitalSignature && k.encipherment && k.webServerAuthen);
    assertFalse(k.webClientAuthen || k.codeSigning || k.eMailProtection || k.timeStamping, "EKU not applied");

    k = api.getTrustedKeyUsage(dhCert);                      // a Diffie-Hellman key cannot sign
    assertTrue(k.encipherment);
    assertFalse(k.digitalSignature || k.nonRepudiation || k.keyCertSign || k.cRLSign, "DH key granted signing");

    k = api.getTrustedKeyUsage(root);                        // trusted itself: its record's purposes
    assertTrue(k.keyCertSign && k.timeStamping && k.nonRepudiation);
  }

  @Test
  void validity() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    Date nb = ee.getNotBefore(), na = ee.getNotAfter();
    // One millisecond before notBefore gives NOT_VALID_YET, and a null date means the current
    // time.
    assertEquals(ValidityStatus.NOT_VALID_YET, api.getValidityStatus(ee, new Date(nb.getTime() - 1)));
    assertEquals(ValidityStatus.VALID, api.getValidityStatus(ee, null));
    // Five days before notAfter falls inside the default warning period.
    assertEquals(ValidityStatus.EXPIRING_SOON, api.getValidityStatus(ee, new Date(na.getTime() - 5 * TestPki.DAY)));
    // A period of 2 ends before the five days that remain, so the same date now reads VALID.
    Trustmanager.setExpirationWarningPeriod(2);
    assertEquals(ValidityStatus.VALID, api.getValidityStatus(ee, new Date(na.getTime() - 5 * TestPki.DAY)));
    // One millisecond past notAfter gives EXPIRED.
    assertEquals(ValidityStatus.EXPIRED, api.getValidityStatus(ee, new Date(na.getTime() + 1)));
  }

  @Test
  void revocationFromStoredCrl() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    X509Certificate ee2 = TestPki.cert("CN=Bob Smith,O=Test,C=AT", TestPki.rsa().getPublic(), root, rootKp.getPrivate(),
        TestPki.DS | TestPki.KE, false, "bob@example.org");
    api.putCertificates(new X509Certificate[] {root, ee, ee2});
    // While the root is untrusted, no revocation answer is given. Once it is trusted but no CRL is
    // present, the answer is REV_INFO_NOT_AVAILABLE.
    assertEquals(RevocationStatus.CERTIFICATE_NOT_TRUSTED, api.getRevocationStatus(ee, null).status);
    trust(root, true);
    assertEquals(RevocationStatus.REV_INFO_NOT_AVAILABLE, api.getRevocationStatus(ee, null).status);

    // The CRL is signed with the root's key, lists only ee2's serial and has its nextUpdate one
    // day ahead.
    iaik.x509.X509CRL crl = TestPki.crl(root, rootKp.getPrivate(), new Date(System.currentTimeMillis() + TestPki.DAY),
        new TestPki.Revoked(ee2.getSerialNumber(), 0, null));
    api.putCRL(crl);
    RevocationStatus s = api.getRevocationStatus(ee, null);
    assertEquals(RevocationStatus.GOOD, s.status);
    // The GOOD answer is valid until the CRL's nextUpdate.
    assertEquals(crl.getNextUpdate(), s.status_valid_till);
    s = api.getRevocationStatus(ee2, null);
    assertEquals(RevocationStatus.REVOKED, s.status);
    assertNotNull(s.revoked_since);
    assertTrue(TrustStore.getTrustRecord(ee2).getRevocationInfo().isRevoked());   // cached in the record
  }

  @Test
  void settingsSurviveStoreAndLoad() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    // Three local directories are added. Removing index 2 drops the third, and the swap puts the
    // one for h2 first.
    Trustmanager.addLocalDirectory("ldap://h1:389", "o=x", null, null, "3");
    Trustmanager.addLocalDirectory("ldap://h2/", null, "cn=u", "pw".toCharArray(), null);
    Trustmanager.addLocalDirectory("ldap://h3", null, null, null, null);
    Trustmanager.removeLocalDirectory(2);
    Trustmanager.swapLocalDirectories(0, 1);
    Trustmanager.addGlobalDirectory("ldap://g", "o=g", null, null, "2");
    Trustmanager.setImportDirectory(" /in ");
    Trustmanager.setExportDirectory("/out");
    Trustmanager.setExpirationWarningPeriod(30);
    TrustEnv.setViewLocalDirCerts(true);
    TrustEnv.setViewEECerts(false);
    assertTrue(api.isModified());
    api.store();
    TrustEnv.load(h());                      // the file as written (load() resets the view flags)
    assertFalse(TrustEnv.isViewEECerts());
    assertTrue(TrustEnv.isViewLocalDirCerts());
    new TrustmanagerAPI().load(h(), "pw".toCharArray());
    String[][] local = Trustmanager.getLocalDirectories();
    assertEquals(2, local.length);
    // URLs come back with a trailing slash, absent fields come back as a single space, and the
    // password comes back as text.
    assertArrayEquals(new String[] {"ldap://h2/", " ", "cn=u", "pw", " "}, local[0]);
    assertArrayEquals(new String[] {"ldap://h1:389/", "o=x", " ", " ", "3"}, local[1]);
    assertEquals("ldap://g/", Trustmanager.getGlobalDirectories()[0][0]);
    // The import directory is stored trimmed.
    assertEquals("/in", Trustmanager.getImportDirectory());
    assertEquals("/out", Trustmanager.getExportDirectory());
    assertEquals(30, Trustmanager.getExpirationWarningPeriod());
    assertTrue(TrustEnv.isViewEECerts());
  }

  @Test
  void readCertStoreWithoutTrustmanager() throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {root, ee});
    api.store();
    ReadCertStore rcs = new ReadCertStore();
    // ReadCertStore reads cert.dat with no trust manager loaded, and it lists the one stored
    // address.
    rcs.read(h() + File.separator + "cert.dat");
    assertArrayEquals(new String[] {"alice@example.org"}, rcs.getEmailAdresses());
  }

  @Test
  void makeEmptyFiles_writesIntoGivenDirectory() throws Exception {
    Path home = dir.resolve("made");
    // The child JVM gets the same Java installation and class path, so it can find MakeEmpty.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), MakeEmpty.class.getName(), home.toString())
        .redirectErrorStream(true).start();
    // Output is read in full before waitFor, so a full pipe cannot block the child, and it serves
    // as the failure message.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor(), out);                        // it always exits with 1
    for (String f : new String[] {"trust.sys", "trust.dat", "cert.dat", "crl.dat"})
      assertTrue(Files.exists(home.resolve(f)), f + " " + out);
    new TrustmanagerAPI().load(home.toString(), "pw".toCharArray());  // the home takes the password given
  }

  /** Runs Trustmanager.makeEmptyFiles in a JVM of its own, as it ends with System.exit. */
  static class MakeEmpty {
    /**
     * a[0] is the home directory to create, and the password is fixed to the one the test loads
     * with.
     */
    public static void main(String[] a) { Trustmanager.makeEmptyFiles(a[0], "pw".toCharArray()); }
  }
}
