/*
 * Runs the trust manager against a test directory server from TestPki.Ldap and against a loopback
 * port with no listener. It checks that certificates from a registered local directory appear in
 * the store's lookups. It also checks that an unreachable directory yields an error message and,
 * outside the GUI, switches local directories off. Both tests register a directory through the
 * static Trustmanager.addLocalDirectory and read or set static TrustEnv flags, so they share
 * process-wide state with any other test in the same JVM.
 */
package iaik.apps.trustmanager.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.x509.X509Certificate;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** LocalLDAP: the trust manager's certificates from its local directories. */
@Timeout(60)
class LocalLDAPTest {

  /**
   * A fresh temporary directory for each test, used as the trust manager home that TestPki.home
   * opens with the password "pw".
   */
  @TempDir Path dir;

  @Test
  void directoryCertificatesJoinTheStore() throws Exception {
    TestPki p = TestPki.pki();
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    // The store gets an unrelated root and the test CA. The later count of 3 is these two plus the
    // end-entity certificate that only the directory holds.
    api.putCertificates(new X509Certificate[] {TestPki.root("CN=Dir Root,O=Test,C=AT", TestPki.rsa()), p.ca});
    try (TestPki.Ldap ldap = new TestPki.Ldap(null)) {
      Trustmanager.addLocalDirectory(ldap.url(), "o=Test,c=AT", null, null, null);

      // the CA is in the store and in the directory: once in the table
      assertEquals(3, api.getCertificates().size());
      assertTrue(api.getCertificates().containsValue(p.ee));

      // The query has a leading blank and mixed case, yet it must find the end-entity certificate.
      assertEquals(List.of(p.ee), Arrays.asList(api.getCertificates(" Alice@Example.org")));
      assertEquals(1, api.getCertificates((iaik.asn1.structures.Name) p.ee.getSubjectDN()).length, "not imported");
      assertTrue(TrustEnv.localDirs_are_available);
    }
  }

  @Test
  void unreachableDirectoryGivesErrorMessage() throws Exception {
    X509Certificate alice = TestPki.pki().ee;
    TrustmanagerAPI api = TestPki.home(dir, "pw");
    api.putCertificate(alice);
    int port;
    // Binding port 0 picks a free loopback port; closing the socket right away leaves that port
    // without a listener, so the connect is refused.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Trustmanager.addLocalDirectory("ldap://127.0.0.1:" + port, "o=Test,c=AT", null, null, null);

    // LocalLDAP reads in the background; done() is polled every 20 ms, and the assertion below
    // requires the failure within 10 s.
    LocalLDAP l = new LocalLDAP();
    l.establishConnection(Utils.ALLCERTS);
    long t = System.currentTimeMillis();
    while (!l.done()) Thread.sleep(20);
    l.stop();
    assertTrue(System.currentTimeMillis() - t < 10000);
    // The expected text is exact, including the "/" appended to the URL and the trailing ". ".
    assertEquals(List.of("Cannot connect to host ldap://127.0.0.1:" + port + "/. "), l.getErrorMessages());
    assertTrue(l.getCertificates().isEmpty());

    // isGUI is a static flag; the finally block resets it so later lookups and other tests run in
    // non-GUI mode.
    TrustEnv.isGUI = true;
    try {
      TransientTmException e = assertThrows(TransientTmException.class, () -> api.getCertificates("alice@example.org"));
      assertTrue(e.getMessage().startsWith("Cannot connect to host"));
    } finally {
      TrustEnv.isGUI = false;
    }
    // outside the GUI the store's certificates come back and the directories are switched off
    assertEquals(List.of(alice), Arrays.asList(api.getCertificates("alice@example.org")));
    assertFalse(TrustEnv.localDirs_are_available);
  }
}
