package iaik.apps.trustmanager.net;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import org.junit.jupiter.api.Test;

/** Job 10 of issue 7 (only the success path: any failure ends the JVM). */
class NetResourcesTest {

  @Test
  void readsCrlFromUrl() throws Exception {
    byte[] crl = TestPki.pki().crl(false).getEncoded();
    try (TestPki.Http http = new TestPki.Http(crl, true)) {
      assertArrayEquals(crl, new NetResources().getCRL(http.url()).getEncoded());
    }
  }
}
