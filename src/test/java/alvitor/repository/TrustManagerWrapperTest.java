/*
 * Checks TrustManagerWrapper, which keeps an IAIK trust manager in password-protected files in a
 * directory and answers trust, validity, revocation and key-usage questions about certificates.
 * Each test builds new empty files in its own temporary directory through fresh(), then adds
 * certificates under a chosen trust policy. CRLs are added by hand or fetched from the HTTP and
 * LDAP servers of TestPki. Load errors are read from getErrorMessage instead of being thrown.
 * Trustmanager.isModified is read as a static flag, so the modified state is global to the trust
 * manager, and the autosave test polls it until it clears.
 */
package alvitor.repository;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.RevocationStatus;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** TrustManagerWrapper. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TrustManagerWrapperTest {

  static final char[] PW = "pw".toCharArray();

  /**
   * A new directory per test, so stored files never carry over between tests.
   */
  @TempDir Path dir;

  static TestPki p;
  /**
   * Shared certificates: the test PKI's root and end entity, plus a sub-CA and a signing-only
   * certificate, both issued by the root.
   */
  static X509Certificate root, subCa, ee, signer;

  @BeforeAll
  static void pki() throws Exception {
    Security.addProvider(new IAIK());
    p = TestPki.pki();
    root = p.ca;
    ee = p.ee;
    // subCa and signer carry this same new key pair; they differ only in subject, key usage and
    // the CA flag.
    KeyPair kp = TestPki.rsa();
    // a CA whose key may also encipher
    subCa = TestPki.cert("CN=Sub CA,O=Test,C=AT", kp.getPublic(), root, p.caKeys.getPrivate(),
        KeyUsage.keyCertSign | KeyUsage.keyEncipherment, true, null);
    signer = TestPki.cert("CN=Bob Signer,O=Test,C=AT", kp.getPublic(), root, p.caKeys.getPrivate(),
        KeyUsage.digitalSignature, false, "bob@example.org");
  }

  private TrustManagerWrapper fresh() throws Exception {
    // makeEmptyFiles writes a new empty store; a null error message means creation worked.
    TrustManagerWrapper w = TrustManagerWrapper.makeEmptyFiles(dir.toString(), PW);
    assertNull(w.getErrorMessage());
    return w;
  }

  /** Create, save and load a repository; a wrong password shows in getErrorMessage (its text is hidden). */
  @Test
  void createSaveLoad() throws Exception {
    TrustManagerWrapper w = fresh();
    w.addCertificateWithStandardPolicy(root);
    w.save();
    TrustManagerWrapper loaded = new TrustManagerWrapper(dir.toString(), PW);
    assertNull(loaded.getErrorMessage());
    assertTrue(loaded.isTrustedCert(root));
    assertEquals(List.of(root), List.of(loaded.getCertificates((Name) root.getSubjectDN())));
    // A wrong password does not throw; it leaves a non-null error message.
    assertNotNull(new TrustManagerWrapper(dir.toString(), "wrong".toCharArray()).getErrorMessage());
  }

  /** Trust policies, CRLs added by hand, and the checks on them. */
  @Test
  void policiesAndChecks() throws Exception {
    TrustManagerWrapper w = fresh();
    w.addCertificateWithStandardPolicy(root);
    w.addCertificateWithStandardPolicy(subCa);
    w.addCertificateWithStandardPolicy(ee);
    assertTrue(w.isTrust(subCa));
    assertTrue(w.isTrust(ee));
    assertTrue(w.isTrustedCert(ee));
    // Trusted is not the same as valid: with no CRL the revocation information is missing, so ee
    // is not yet valid.
    assertFalse(w.isValidCert(ee), "no CRL yet");
    assertEquals(RevocationStatus.REV_INFO_NOT_AVAILABLE, w.getRevocationStatus(ee).status);
    // The CRL built with false leaves ee valid; the one built with true, added below, marks it
    // revoked.
    w.addCRLs(new X509CRL[] {p.crl(false)});
    assertTrue(w.isValidTrustedCert(ee));
    assertTrue(w.isSignatureCert(ee));
    assertTrue(w.isEncryptionCert(ee));
    w.addCRL(p.crl(true));
    assertFalse(w.isValidCert(ee));
    assertEquals(RevocationStatus.REVOKED, w.getRevocationStatus(ee).status);

    // A certificate added without CRL checking reports VERIFICATION_NOT_SET and counts as valid;
    // its digital-signature-only key usage makes it a signature certificate but not an encryption
    // certificate.
    w.addCertificateNoCRL(signer);
    assertEquals(RevocationStatus.VERIFICATION_NOT_SET, w.getRevocationStatus(signer).status);
    assertTrue(w.isValidCert(signer));
    assertTrue(w.isSignatureCert(signer));
    assertFalse(w.isEncryptionCert(signer));
  }

  @Test
  void fullyTrustedAndPlainCertificates() throws Exception {
    TrustManagerWrapper w = fresh();
    w.addCertificates(new X509Certificate[] {root, ee});
    // Adding plainly grants no trust; ee becomes trusted only once its issuer is fully trusted.
    assertFalse(w.isTrust(ee));
    // ee is found by the mail address in TestPki.MAIL.
    assertEquals(List.of(ee), List.of(w.getCertificates(TestPki.MAIL)));
    w.addFullyTrustedCertificate(root);
    assertTrue(w.isTrust(ee));
    // The chain comes back leaf first, ending at the root.
    assertEquals(List.of(ee, root), List.of(w.getCertificateChain(ee)));
  }

  /** CRLs fetched over HTTP and LDAP; a failed fetch gives a RepositoryException. */
  @Test
  void downloadCrls() throws Exception {
    TrustManagerWrapper w = fresh();
    w.addCertificateWithStandardPolicy(root);
    w.addCertificateWithStandardPolicy(ee);
    // The HTTP server serves a CRL that leaves ee valid and the LDAP server one that revokes it,
    // so each assertion shows which fetch took effect.
    try (TestPki.Http http = new TestPki.Http(p.crl(false).getEncoded(), true); TestPki.Ldap ldap = new TestPki.Ldap(p.crl(true))) {
      w.downloadCrlOverHttp(http.url());
      assertTrue(w.isValidCert(ee));
      w.downloadCrlOverLdap(ldap.url(), TestPki.CA_DN);
      assertEquals(RevocationStatus.REVOKED, w.getRevocationStatus(ee).status);
      // A lookup under a DN that holds no CRL fails with RepositoryException.
      assertThrows(RepositoryException.class, () -> w.downloadCrlOverLdap(ldap.url(), TestPki.ALICE_DN));
    }
  }

  /** The three encryption-certificate lists agree, also with a CA whose key may encipher. */
  @Test
  void encryptionCertificateLists() throws Exception {
    TrustManagerWrapper w = fresh();
    w.addCertificateWithStandardPolicy(root);
    w.addCertificateWithStandardPolicy(subCa);
    w.addCertificateWithStandardPolicy(ee);
    w.addCertificateWithStandardPolicy(signer);
    // Only ee counts: root and subCa are CAs, subCa despite its keyEncipherment bit, and signer
    // has no encryption usage; each list and each flag array therefore has one entry.
    assertEquals(List.of(ee), List.of(w.getEncyptionCertificates()));
    assertEquals(List.of(ee), List.of(w.getEncyptionCertificatesAndEnv()));
    assertArrayEquals(new boolean[] {true}, w.getCertificatesEnv());
    assertArrayEquals(new boolean[] {true}, w.getEncyptionCertificatesEnv());
  }

  /** Autosave stores a modified trust manager within one 60 s period. */
  @Test
  @Timeout(value = 100, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void autoSave() throws Exception {
    fresh();
    // The files made by fresh() are loaded into a second wrapper, and that wrapper runs the
    // autosave.
    TrustManagerWrapper w = new TrustManagerWrapper(dir.toString(), PW);
    w.startAutoSave();
    w.addCertificate(root);
    assertTrue(Trustmanager.isModified());
    // The poll checks the flag every 250 ms and gives up after 75 s, one 60 s autosave period plus
    // margin; the method's 100 s timeout leaves room for this loop.
    long end = System.currentTimeMillis() + 75000;
    while (Trustmanager.isModified() && System.currentTimeMillis() < end) Thread.sleep(250);
    w.stopAutoSave();
    assertFalse(Trustmanager.isModified());
    TrustedTime.init(null, null);
    // Reloading from disk shows the root certificate was written by autosave, not only held in
    // memory.
    assertEquals(List.of(root),
        List.of(new TrustManagerWrapper(dir.toString(), PW).getCertificates((Name) root.getSubjectDN())));
  }
}
