/*
 * Exercises Utils against one directory server shared by all tests, started before them and closed
 * after them. It covers connection tests, reading a DN's certificates by kind (end-entity, CA or
 * all), filtered searches with a hit limit, and a certificate stored under a plain
 * userSMIMECertificate attribute. It also checks whether failed reads release their connection.
 * Tests that change entries or count connections start their own server, so the shared one keeps
 * its data and its connections are not counted.
 */
package iaik.apps.trustmanager.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Utils: reading certificates from LDAP directories. */
@Timeout(30)
class UtilsTest {

  /**
   * Shared by every test through start and stop; a test that modifies entries must use its own
   * server instead.
   */
  static TestPki.Ldap ldap;
  static X509Certificate ca, ee;

  @BeforeAll
  static void start() throws Exception {
    ldap = new TestPki.Ldap(null);
    ca = TestPki.pki().ca;
    ee = TestPki.pki().ee;
  }

  @AfterAll
  static void stop() {
    ldap.close();
  }

  @Test
  void testConnection() throws Exception {
    Utils u = new Utils();
    // The first call has a null user and password; the second binds with the manager credentials
    // and a blank DN.
    u.testConnection(ldap.url(), "o=Test,c=AT", null, null, "3");
    u.testConnection(ldap.url(), " ", TestPki.MANAGER, TestPki.SECRET.toCharArray(), "2");
    // An absent DN and a wrong password are expected to give two different messages, shown below.
    TrustmanagerException e = assertThrows(TrustmanagerException.class,
        () -> u.testConnection(ldap.url(), "o=Nowhere,c=AT", null, null, null));
    assertEquals("Distinguished name is invalid. Cannot find directory entry. ", e.getMessage());
    e = assertThrows(TrustmanagerException.class,
        () -> u.testConnection(ldap.url(), null, TestPki.MANAGER, "wrong".toCharArray(), "3"));
    assertEquals("Cannot connect to directory. ", e.getMessage());
  }

  /** The server's client connections (a reader thread each), once the closed ones have ended (up to 3 s). */
  private static long connections(TestPki.Ldap server) throws InterruptedException {
    String to = "to 127.0.0.1:" + server.server.getListenPort();
    long n = 0;
    // At most 150 rounds of 20 ms, about 3 s; the loop ends early once the count reaches 0. A
    // connection still open after that makes the method return a nonzero count.
    for (int i = 0; i < 150 && (n = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().endsWith(to)).count()) > 0; i++) {
      Thread.sleep(20);
    }
    return n;
  }

  /**
   * Turns the raw Vector into a set, so the assertions ignore order and duplicates.
   */
  private static Set<X509Certificate> set(Vector v) {
    return new HashSet<X509Certificate>(v);
  }

  @Test
  void getCertificatesByType() throws Exception {
    Utils u = new Utils();
    // The DN is given in lower case and the user and last argument are blanks; EECERTS and CACERTS
    // each select one of the two certificates.
    assertEquals(Set.of(ee), set(u.getCertificates(ldap.url(), "o=test,c=at", " ", null, " ", Utils.EECERTS)));
    assertEquals(Set.of(ca), set(u.getCertificates(ldap.url(), "o=test,c=at", " ", null, " ", Utils.CACERTS)));
    assertEquals(Set.of(ca, ee), set(u.getCertificates(ldap.url(), "o=test,c=at", TestPki.MANAGER,
        TestPki.SECRET.toCharArray(), "3", Utils.ALLCERTS)));
    TransientTmException e = assertThrows(TransientTmException.class,
        () -> u.getCertificates(ldap.url(), "o=nowhere,c=at", " ", null, " ", Utils.ALLCERTS));
    // The message repeats the DN as passed, in lower case, followed by the server URL.
    assertEquals("Cannot find o=nowhere,c=at in directory " + ldap.url(), e.getMessage());
  }

  /** A directory without DN is stored as " " (TrustEnv.addLocalDirectory): read from the URL's base. */
  @Test
  void getCertificatesWithoutDn() throws Exception {
    // Here the base DN is part of the URL, and the DN argument is the blank stored for a directory
    // without DN.
    assertEquals(Set.of(ca, ee), set(new Utils().getCertificates(ldap.url() + "o=Test,c=AT", " ", " ", null, " ",
        Utils.ALLCERTS)));
  }

  @Test
  void searchCertificatesWithFilter() throws Exception {
    Utils u = new Utils();
    assertEquals(List.of(ee), u.searchCertificates(ldap.url() + "o=Test,c=AT", " ", " ", null, " ",
        "(mail=" + TestPki.MAIL + ")", Utils.EECERTS, 0, 0));
    assertEquals(List.of(ca), u.searchCertificates(ldap.url(), "o=Test,c=AT", " ", null, " ",
        "(cn=Test CA)", Utils.CACERTS, 0, 0));
    // With 1 as the last argument, "(cn=*)" matches more than one entry, which must fail with the
    // hit-limit message instead of returning a truncated list.
    TransientTmException e = assertThrows(TransientTmException.class, () -> u.searchCertificates(ldap.url(),
        "o=Test,c=AT", " ", null, " ", "(cn=*)", Utils.EECERTS, 0, 1));
    assertEquals("Maximum number of hits exceeded. ", e.getMessage());
  }

  /** A userSMIMECertificate stored without ";binary" is read as bytes too. */
  @Test
  void readsPlainSmimeCertificate() throws Exception {
    Utils u = new Utils();
    try (TestPki.Ldap fresh = new TestPki.Ldap(null)) {
      // Replaces the end entity's userSMIMECertificate with the CA certificate's DER bytes. An
      // EECERTS read of that entry then yields both certificates: the end entity from its usual
      // attribute and the CA from this one.
      fresh.server.modify(TestPki.ALICE_DN, new Modification(ModificationType.REPLACE, "userSMIMECertificate", ca.getEncoded()));
      assertEquals(Set.of(ca, ee), set(u.getCertificates(fresh.url(), "o=test,c=at", " ", null, " ", Utils.EECERTS)));
      assertEquals(Set.of(ca, ee), set(u.searchCertificates(fresh.url(), "o=Test,c=AT", " ", null, " ",
          "(mail=" + TestPki.MAIL + ")", Utils.EECERTS, 0, 0)));
    }
  }

  /** A read that fails (unknown DN, count limit) still closes its connection. */
  @Test
  void failedReadsCloseTheirConnection() throws Exception {
    Utils u = new Utils();
    try (TestPki.Ldap fresh = new TestPki.Ldap(null)) {
      // Each failing call is followed by connections(fresh), which must fall to 0 within its 3 s
      // wait.
      assertThrows(TransientTmException.class,
          () -> u.getCertificates(fresh.url(), "o=nowhere,c=at", " ", null, " ", Utils.ALLCERTS));
      assertEquals(0, connections(fresh), "getCertificates");
      assertThrows(TransientTmException.class,
          () -> u.searchCertificates(fresh.url(), "o=Test,c=AT", " ", null, " ", "(cn=*)", Utils.EECERTS, 0, 1));
      assertEquals(0, connections(fresh), "searchCertificates");
    }
  }
}
