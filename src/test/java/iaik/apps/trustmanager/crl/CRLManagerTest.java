package iaik.apps.trustmanager.crl;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.RevocationStatus;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.ReasonCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** CRL distribution points, the CRL cache and fetching CRLs when revocation is checked. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CRLManagerTest {

  @TempDir Path dir;

  static TestPki p;
  static X509Certificate ca, ee;

  @BeforeAll
  static void pki() throws Exception {
    p = TestPki.pki();
    ca = p.ca;
    ee = p.ee;
  }

  private String fp() {
    return CRLUtils.makeIssuerFingerprint((Name) ee.getIssuerDN());
  }

  /** Distribution points are normalised, listed, removed, and survive store and reload. */
  @Test
  void distributionPointsSurviveStore() throws Exception {
    TestPki.home(dir, "pw");
    Trustmanager.setDistributionPoint(ee, " ldap://127.0.0.1:389 ", " CN=Test CA,O=Test,C=AT ",
        "http://127.0.0.1:8080/ca.crl");
    Trustmanager.store();
    Trustmanager.initCRLManager();
    CRLDistributionPoint d = Trustmanager.getDistributionPoint(ee);
    assertEquals("ldap://127.0.0.1:389/", d.lDAP_URL);
    assertEquals("cn=test ca,o=test,c=at", d.dN);
    assertEquals("http://127.0.0.1:8080/ca.crl", d.hTTP_URL);
    assertEquals(Map.of("http://127.0.0.1:8080/ca.crl", fp(),
        "ldap://127.0.0.1:389/cn=test ca,o=test,c=at", fp()), Trustmanager.getDistributionPoints());

    Trustmanager.removeCRLDistributionPoint(fp());
    Trustmanager.store();
    Trustmanager.initCRLManager();
    assertNull(Trustmanager.getDistributionPoint(ee));
    assertTrue(Trustmanager.getDistributionPoints().isEmpty());
  }

  /** An issuer whose LDAP distribution point was set twice is removed once, then another issuer on that URL. */
  @Test
  void sameLdapPointTwice_thenRemovals() throws Exception {
    TestPki.home(dir, "pw");
    X509Certificate other = TestPki.root("CN=Other CA,O=Test,C=AT", TestPki.rsa());
    Trustmanager.setDistributionPoint(ee, "ldap://127.0.0.1:389", null, null);
    Trustmanager.setDistributionPoint(ee, "ldap://127.0.0.1:389", null, null);
    Trustmanager.setDistributionPoint(other, "ldap://127.0.0.1:389", null, null);
    Trustmanager.removeCRLDistributionPoint(fp());
    Trustmanager.removeCRLDistributionPoint(CRLUtils.makeIssuerFingerprint((Name) other.getIssuerDN()));
    assertTrue(CRLDictionary.table_LDAP_issuer.isEmpty());
  }

  /** The CRL cache file and what the store answers from it. */
  @Test
  void crlCache() throws Exception {
    TestPki.home(dir, "pw");
    X509CRL crl = p.crl(true);
    Trustmanager.putCRL(crl);
    assertArrayEquals(crl.getEncoded(), Files.readAllBytes(dir.resolve("CRL_DIR/crl" + fp() + ".dat")));

    CRLStore store = new CRLStore();
    store.init();
    assertArrayEquals(crl.getEncoded(), store.getCRL(ca).getEncoded());
    Date now = new Date();
    assertEquals(CRLStatus.VALID_CRL_AVAILABLE, store.containsCRL(ee, now));
    assertEquals(CRLStatus.CRL_AVAILABLE_BUT_EXPIRED, store.containsCRL(ee, new Date(now.getTime() + 2 * TestPki.DAY)));
    X509Certificate other = TestPki.root("CN=Other CA,O=Test,C=AT", TestPki.rsa());
    assertEquals(CRLStatus.NO_CRL_AVAILABLE, store.containsCRL(other, now));
    assertTrue(store.isRevoked(ee, now));
    assertFalse(store.isRevoked(ca, now));
    assertEquals(crl.getNextUpdate(), store.getNextCRLUpdate(ee));
    assertEquals(new Date(TestPki.INVALID), store.getExpiration(ee));
    assertEquals(ca.getNotAfter(), store.getExpiration(ca));
  }

  /** The CA is trusted and checks what it issued; the end entity always asks for the latest CRL. */
  static TrustmanagerAPI trustedChain(Path dir) throws Exception {
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {ca, ee});
    TrustRecord r = TrustStore.getTrustRecord(ca);
    r.getTrustProperties().setTrusted();
    r.getTrustProperties().setRevVerification(false);
    r.getTrustProperties().setRevVerificationIssuedCerts(true);
    Trustmanager.putTrustRecord(r);
    r = TrustStore.getTrustRecord(ee);
    r.getTrustProperties().setAlwaysGetLatestRevInfo(true);
    r.getTrustProperties().setRevVerification(true);
    Trustmanager.putTrustRecord(r);
    return api;
  }

  /** A revocation check over HTTP: the CRL is fetched, cached (the second check fetches nothing) and used. */
  @Test
  void revocationCheckFetchesCrlOverHttpOnce() throws Exception {
    TrustmanagerAPI api = trustedChain(dir);
    try (TestPki.Http http = new TestPki.Http(p.crl(false).getEncoded(), true)) {
      Trustmanager.setDistributionPoint(ee, null, null, http.url());
      assertEquals(RevocationStatus.GOOD, api.getRevocationStatus(ee, null).status);
      assertTrue(Files.exists(dir.resolve("CRL_DIR/crl" + fp() + ".dat")));
      assertEquals(RevocationStatus.GOOD, api.getRevocationStatus(ee, null).status);
      assertEquals(1, http.hits.get());
    }
  }

  /**
   * A revocation check over LDAP, which also checks that getCRL starts the LDAP fetch (it used to wait
   * forever for a fetch it never started).
   */
  @Test
  @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void revocationCheckFetchesCrlOverLdap() throws Exception {
    TrustmanagerAPI api = trustedChain(dir);
    try (TestPki.Ldap ldap = new TestPki.Ldap(p.crl(true))) {
      Trustmanager.setDistributionPoint(ee, ldap.url(), TestPki.CA_DN, null);
      RevocationStatus s = api.getRevocationStatus(ee, null);
      assertEquals(RevocationStatus.REVOKED, s.status);
      assertEquals(ReasonCode.keyCompromise, s.reasonCode);
      assertTrue(Files.exists(dir.resolve("CRL_DIR/crl" + fp() + ".dat")));
    }
  }
}
