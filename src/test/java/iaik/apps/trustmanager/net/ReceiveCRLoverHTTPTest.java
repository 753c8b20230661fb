/*
 * Drives ReceiveCRLoverHTTP by calling go() and then polling done(). It checks the fetched CRL,
 * the progress counters and the two error-message slots: one for failed connections and one for
 * bytes that do not decode as a CRL. The class timeout of 30 s ends a test whose task never
 * reports done.
 */
package iaik.apps.trustmanager.net;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Fetching a CRL from a URL in the background. */
@Timeout(30)
class ReceiveCRLoverHTTPTest {

  /**
   * Starts the task and polls done() every 20 ms; go() must come first or the loop waits until the
   * timeout.
   */
  private static ReceiveCRLoverHTTP fetch(String url) throws InterruptedException {
    ReceiveCRLoverHTTP task = new ReceiveCRLoverHTTP(url);
    task.go();
    while (!task.done()) Thread.sleep(20);
    return task;
  }

  @Test
  void fetchesCrl() throws Exception {
    byte[] crl = TestPki.pki().crl(true).getEncoded();
    try (TestPki.Http http = new TestPki.Http(crl, true)) {
      ReceiveCRLoverHTTP task = fetch(http.url());
      assertArrayEquals(crl, task.getCRL().getEncoded());
      assertEquals("CRL is now available. ", task.getMessage());
      // On success the progress position has reached the task length.
      assertEquals(task.getLengthOfTask(), task.getCurrent());
      assertNull(task.getMalformedURLExceptionMessage());
      assertNull(task.getCRLExceptionMessage());
    }
  }

  /** A bad URL and a refused connection give the connect message, bytes that are no CRL the decode message. */
  @Test
  void errorMessages() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    // The server returns 1500 zero bytes, which are not a CRL.
    try (TestPki.Http http = new TestPki.Http(new byte[1500], true)) {
      String refused = "http://127.0.0.1:" + port + "/ca.crl";
      // A URL with an unknown scheme is expected under the connect message, not under the decode
      // message.
      ReceiveCRLoverHTTP bad = new ReceiveCRLoverHTTP("foo://x");
      ReceiveCRLoverHTTP closed = new ReceiveCRLoverHTTP(refused);
      ReceiveCRLoverHTTP noCrl = new ReceiveCRLoverHTTP(http.url());
      // The three tasks run at the same time, and the loop waits until all of them report done.
      bad.go();
      closed.go();
      noCrl.go();
      while (!bad.done() || !closed.done() || !noCrl.done()) Thread.sleep(20);
      assertEquals("Connecting to foo://x failed. ", bad.getMalformedURLExceptionMessage());
      assertEquals("Connecting to " + refused + " failed. ", closed.getMalformedURLExceptionMessage());
      assertEquals("Decoding CRL from " + http.url() + " failed. ", noCrl.getCRLExceptionMessage());
      assertNull(noCrl.getMalformedURLExceptionMessage());
      assertNull(bad.getCRL());
      assertNull(closed.getCRL());
      assertNull(noCrl.getCRL());
    }
  }

  /** A reply without Content-Length (chunked, slow) is done only when the CRL is there. */
  @Test
  void replyWithoutContentLength() throws Exception {
    byte[] crl = TestPki.pki().crl(false).getEncoded();
    try (TestPki.Http http = new TestPki.Http(crl, false)) {
      // The second constructor argument false and the 4000 ms delay give a slow reply without
      // Content-Length. The task must not report done before the whole CRL has arrived.
      http.delay = 4000;
      ReceiveCRLoverHTTP task = fetch(http.url());
      assertNotNull(task.getCRL(), "done() without CRL and without error message");
      assertArrayEquals(crl, task.getCRL().getEncoded());
    }
  }
}
