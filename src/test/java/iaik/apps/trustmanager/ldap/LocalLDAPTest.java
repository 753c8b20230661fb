package iaik.apps.trustmanager.ldap;

import static org.junit.jupiter.api.Assertions.*;

import iaik.apps.trustmanager.Pki;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.x509.X509Certificate;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

/** LocalLDAP: the trust manager's certificates from its local directories (jobs 8 and 9 of issue 6). */
@Timeout(60)
class LocalLDAPTest {

  @TempDir Path dir;

  static InMemoryDirectoryServer server;
  static String url;
  static X509Certificate root, alice, bob;

  @BeforeAll
  static void start() throws Exception {
    KeyPair kp = Pki.rsa();
    root = Pki.root("CN=Dir Root,O=Test,C=AT", kp);
    alice = Pki.ee("CN=Alice Smith,O=Test,C=AT", root, kp.getPrivate(), "alice@example.org");
    bob = Pki.ee("CN=Bob Smith,O=Test,C=AT", root, kp.getPrivate(), "bob@example.org");
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("c=AT");
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(cfg);
    server.startListening();
    server.add("dn: c=AT", "objectClass: top", "objectClass: country", "c: AT");
    server.add("dn: o=Test,c=AT", "objectClass: top", "objectClass: organization", "o: Test");
    for (X509Certificate c : new X509Certificate[] {alice, bob}) {
      String cn = iaik.apps.trustmanager.utils.X500Utils.getCommonName(c)[0];
      Entry e = new Entry("cn=" + cn + ",o=Test,c=AT");
      e.addAttribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson");
      e.addAttribute("cn", cn);
      e.addAttribute("sn", "Smith");
      e.addAttribute("userCertificate;binary", c.getEncoded());
      server.add(e);
    }
    url = "ldap://127.0.0.1:" + server.getListenPort();
  }

  @AfterAll
  static void stop() {
    server.shutDown(true);
  }

  @Test
  void directoryCertificatesJoinTheStore() throws Exception {
    TrustmanagerAPI api = Pki.home(dir, "pw");
    api.putCertificates(new X509Certificate[] {root, alice});
    Trustmanager.addLocalDirectory(url, "o=Test,c=AT", null, null, null);

    // alice is in the store and in the directory: once in the table
    assertEquals(3, api.getCertificates().size());
    assertTrue(api.getCertificates().containsValue(bob));

    assertEquals(List.of(bob), Arrays.asList(api.getCertificates(" Bob@Example.org")));
    assertEquals(1, api.getCertificates((iaik.asn1.structures.Name) bob.getSubjectDN()).length, "not imported");
    assertTrue(TrustEnv.localDirs_are_available);
  }

  @Test
  void unreachableDirectoryGivesErrorMessage() throws Exception {
    TrustmanagerAPI api = Pki.home(dir, "pw");
    api.putCertificate(alice);
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Trustmanager.addLocalDirectory("ldap://127.0.0.1:" + port, "o=Test,c=AT", null, null, null);

    LocalLDAP l = new LocalLDAP();
    l.establishConnection(Utils.ALLCERTS);
    long t = System.currentTimeMillis();
    while (!l.done()) Thread.sleep(20);
    l.stop();
    assertTrue(System.currentTimeMillis() - t < 10000);
    assertEquals(List.of("Cannot connect to host ldap://127.0.0.1:" + port + "/. "), l.getErrorMessages());
    assertTrue(l.getCertificates().isEmpty());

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
