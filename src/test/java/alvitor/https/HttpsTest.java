package alvitor.https;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.security.ssl.SSLCertificate;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The parts of alvitor.https that its hidden strings leave runnable (no CA is contacted). */
class HttpsTest {

  private static final TrustCACertificate TRUST_NONE = chain -> false;

  /** Configure the client; the constructors check the configuration. */
  @Test
  void configureClientAndConstructorChecks() throws Exception {
    HttpsProperties p = new HttpsProperties();
    assertCode(602, assertThrows(HttpsException.class, () -> new Https(p, TRUST_NONE)));
    assertCode(602, assertThrows(HttpsException.class, () -> new HttpsRA(p, TRUST_NONE, null)));
    assertCode(602, assertThrows(HttpsException.class, () -> new PreApproval(p, TRUST_NONE, null)));

    p.setUrlCA("https://localhost/ca/");
    p.setUserID("ra-user");
    p.setPassword("ra-pass");
    p.setResponseTable(new ResponseTable());
    // the URL now passes; the issuer DN is the next check
    assertCode(603, assertThrows(HttpsException.class, () -> new Https(p, TRUST_NONE)));
    assertEquals("https://localhost/ca/", p.getUrlCA());
  }

  /** Identity data, URL-encoded, empty values left out, a key set twice keeps the last value. */
  @Test
  void identityParameters() {
    IdentContainer c = new IdentContainer();
    c.setIdentOther("cnKey", "Taro");
    c.setIdentOther("mailKey", "");
    c.setIdentOther("orgKey", "A&B=C");
    c.setIdentOther("cnKey", "Hanako Yamada");

    String[][] ident = c.getIdent();
    assertArrayEquals(new String[] {"mailKey", "orgKey", "cnKey"}, ident[0]);
    assertEquals("Hanako Yamada", c.getIdentOther("cnKey"));

    String params = c.getIdentParameters();
    int org = params.indexOf("orgKey");
    int orgValue = params.indexOf(URLEncoder.encode("A&B=C"));
    int cn = params.indexOf("cnKey");
    int cnValue = params.indexOf("Hanako+Yamada");
    assertTrue(org >= 0 && org < orgValue && orgValue < cn && cn < cnValue, params);
    assertFalse(params.contains("mailKey") || params.contains("Taro"), params);
  }

  /** HttpsException(code) gives the error table's message; a customer's table replaces it. */
  @Test
  void errorMessagesFromTheTables() {
    new HttpsProperties();
    String builtIn = new HttpsException(605).getMessage();
    assertTrue(builtIn.endsWith("605"), builtIn);

    Properties[] seen = new Properties[1];
    new HttpsProperties(init -> {
      seen[0] = init;
      Properties custom = new Properties();
      custom.putAll(init);
      custom.put("605", "the page could not be parsed");
      return custom;
    });
    assertNotNull(seen[0]);
    assertEquals("the page could not be parsed", new HttpsException(605).getMessage());
    // a text exception keeps its text; without one the default message (606) is given
    assertEquals("refused", new HttpsException("refused").getMessage());
    assertTrue(new HttpsException((String) null).getMessage().endsWith("606"));
    new HttpsProperties();
    assertEquals(builtIn, new HttpsException(605).getMessage());
  }

  /** The TLS decisions: trust the CA's chain only, hand out the client chain and key. */
  @Test
  void tlsDecisions() throws Exception {
    TestPki pki = TestPki.pki();
    X509Certificate ca = pki.ca;

    Decider d = new Decider();
    assertFalse(d.isTrustedPeer(new SSLCertificate(new X509Certificate[] {ca})), "no TrustCACertificate trusts nothing");
    d.setTrustCACertificate(chain -> chain.length > 0 && chain[chain.length - 1].equals(ca));
    assertTrue(d.isTrustedPeer(new SSLCertificate(new X509Certificate[] {ca})));

    Object[] asked = new Object[3];
    d.setSendClientCertificate(new SendClientCertificate() {
      public iaik.x509.X509Certificate[] getCertificate(byte[] keyType, java.security.Principal[] issuers, String host) {
        asked[0] = keyType;
        asked[1] = issuers;
        asked[2] = host;
        return new iaik.x509.X509Certificate[] {pki.ee};
      }

      public PrivateKey getPrivateKey() {
        return pki.eeKeys.getPrivate();
      }
    });
    java.security.Principal[] issuers = {ca.getSubjectX500Principal()};
    SSLCertificate sent = d.getCertificate(new byte[] {1}, issuers, "ca.example");
    assertArrayEquals(new X509Certificate[] {pki.ee}, sent.getCertificateChain());
    assertSame(pki.eeKeys.getPrivate(), d.getPrivateKey());
    assertArrayEquals(new byte[] {1}, (byte[]) asked[0]);
    assertSame(issuers, asked[1]);
    assertEquals("ca.example", asked[2]);
  }

  /** Fault: building the approve/reject query printed it, identity data and PIN included, to standard output. */
  @Test
  void queryIsNotPrinted() throws Exception {
    IdentContainer c = new IdentContainer();
    c.parseIdent(new Vector<>(Arrays.asList("pinKey", "4711")));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      assertTrue(c.buildQuery().contains("4711"));
    } finally {
      System.setOut(out);
    }
    assertFalse(printed.toString().contains("4711"), printed.toString());
  }

  /** Fault: a form field without a value (a select, an empty input) made the container throw NullPointerException. */
  @Test
  void formFieldWithoutValue() throws Exception {
    IdentContainer c = new IdentContainer();
    c.parseIdent(new Vector<>(Arrays.asList("selectKey", null, "cnKey", "Taro")));
    assertArrayEquals(new String[] {null, "Taro"}, c.getIdent()[1]);
    assertNull(c.getIdentOther("selectKey"));
  }

  private static void assertCode(int code, HttpsException e) {
    assertTrue(e.getMessage().endsWith(String.valueOf(code)), e.getMessage());
  }
}
