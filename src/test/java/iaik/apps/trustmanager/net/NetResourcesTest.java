/*
 * Checks NetResources.getCRL against a TestPki HTTP server that serves a CRL's DER bytes, and
 * against a loopback port with no listener. There an HTTP URL must fail with IOException, and an
 * LDAP URL with a CN must fail with InternalErrorException.
 */
package iaik.apps.trustmanager.net;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** Fetching a CRL from a URL, and the errors of an unreachable URL or directory. */
class NetResourcesTest {

  @Test
  void readsCrlFromUrl() throws Exception {
    byte[] crl = TestPki.pki().crl(false).getEncoded();
    try (TestPki.Http http = new TestPki.Http(crl, true)) {
      assertArrayEquals(crl, new NetResources().getCRL(http.url()).getEncoded());
    }
  }

  @Test
  void unreachableUrlThrows() throws Exception {
    int port;
    // The socket is closed straight away, so nothing listens on the port used below.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    assertThrows(IOException.class, () -> new NetResources().getCRL("http://127.0.0.1:" + port + "/ca.crl"));
    // The first RDN of the CA's subject, passed as the entry to read in the LDAP variant.
    RDN cn = (RDN) ((Name) TestPki.pki().ca.getSubjectDN()).elements().nextElement();
    assertThrows(InternalErrorException.class, () -> new NetResources().getCRL("ldap://127.0.0.1:" + port + "/", cn, null));
  }
}
