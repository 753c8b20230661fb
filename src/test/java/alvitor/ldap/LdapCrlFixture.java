package alvitor.ldap;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test fixture for the LDAP and CRL tests: a small PKI made with Bouncy Castle (root CA
 * "CN=Test CA,O=Test,C=AT" and end entity "CN=Alice Smith,OU=Dev,O=Test,C=AT", serial 42, mail
 * alice@example.org), an in-memory LDAP directory and an HTTP server, both on 127.0.0.1 with a
 * free port.
 */
public final class LdapCrlFixture {

  public static final String CA_DN = "cn=Test CA,o=Test,c=AT";
  public static final String ALICE_DN = "cn=Alice Smith,ou=Dev,o=Test,c=AT";
  public static final String MAIL = "alice@example.org";
  public static final String MANAGER = "cn=Manager";
  public static final String SECRET = "secret";
  public static final long HOUR = 3600_000L;
  public static final long INVALID = 1_600_000_000_000L;

  public final KeyPair caKeys;
  public final KeyPair eeKeys;
  /** DER of the CA and the end-entity certificate */
  public final byte[] ca;
  public final byte[] ee;

  private static LdapCrlFixture pki;

  private LdapCrlFixture() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024);
    caKeys = kpg.generateKeyPair();
    eeKeys = kpg.generateKeyPair();
    X500Principal caName = new X500Principal("CN=Test CA,O=Test,C=AT");
    ca = cert(caName, caKeys, caName, caKeys, BigInteger.ONE, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
    ee = cert(caName, caKeys, new X500Principal("CN=Alice Smith,OU=Dev,O=Test,C=AT"), eeKeys,
        BigInteger.valueOf(42), false, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, MAIL);
  }

  /** The one PKI of the test run (keys are made once). */
  public static synchronized LdapCrlFixture pki() throws Exception {
    if (pki == null) pki = new LdapCrlFixture();
    return pki;
  }

  /** A certificate signed by the issuer's key, with basicConstraints, key usage and mail (if given). */
  public static byte[] cert(X500Principal issuer, KeyPair issuerKeys, X500Principal subject,
      KeyPair subjectKeys, BigInteger serial, boolean isCA, int keyUsage, String mail) throws Exception {
    long now = System.currentTimeMillis();
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, serial,
        new Date(now - HOUR), new Date(now + 365 * 24 * HOUR), subject, subjectKeys.getPublic());
    b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
    b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    if (mail != null)
      b.addExtension(Extension.subjectAlternativeName, false,
          new GeneralNames(new GeneralName(GeneralName.rfc822Name, mail)));
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()))
        .getEncoded();
  }

  /**
   * A CRL of the CA valid from an hour ago till nextUpdate, with 30 other serials (so its DER is
   * over 1000 bytes) and, if asked, the end entity revoked an hour ago (key compromise, invalid
   * since INVALID).
   */
  public byte[] crl(boolean revokeEE, Date nextUpdate) throws Exception {
    Date past = new Date(System.currentTimeMillis() - HOUR);
    JcaX509v2CRLBuilder b = new JcaX509v2CRLBuilder(new X500Principal("CN=Test CA,O=Test,C=AT"), past);
    b.setNextUpdate(nextUpdate);
    for (int i = 1000; i < 1030; i++) b.addCRLEntry(BigInteger.valueOf(i), past, CRLReason.superseded);
    if (revokeEE) {
      ExtensionsGenerator g = new ExtensionsGenerator();
      g.addExtension(Extension.reasonCode, false, CRLReason.lookup(CRLReason.keyCompromise));
      g.addExtension(Extension.invalidityDate, false, new ASN1GeneralizedTime(new Date(INVALID)));
      b.addCRLEntry(BigInteger.valueOf(42), past, g.generate());
    }
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())).getEncoded();
  }

  public byte[] crl(boolean revokeEE) throws Exception {
    return crl(revokeEE, new Date(System.currentTimeMillis() + 24 * HOUR));
  }

  /**
   * An in-memory directory with suffix c=AT: c=AT, o=Test, ou=Dev, the CA entry (pkiCA with
   * cACertificate;binary and, if given, certificateRevocationList;binary) and Alice's entry
   * (inetOrgPerson with mail and userCertificate;binary); more (empty) base DNs may be given.
   * Anonymous reads and writes are allowed; cn=Manager binds with "secret".
   */
  public static final class Ldap implements AutoCloseable {
    public final InMemoryDirectoryServer server;

    public Ldap(LdapCrlFixture p, byte[] crl, String... moreBases) throws Exception {
      String[] bases = new String[moreBases.length + 1];
      bases[0] = "c=AT";
      System.arraycopy(moreBases, 0, bases, 1, moreBases.length);
      InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(bases);
      cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
          InetAddress.getLoopbackAddress(), 0, null));
      cfg.addAdditionalBindCredentials(MANAGER, SECRET);
      server = new InMemoryDirectoryServer(cfg);
      server.add(new Entry("c=AT", new Attribute("objectClass", "top", "country"), new Attribute("c", "AT")));
      server.add(new Entry("o=Test,c=AT", new Attribute("objectClass", "top", "organization"),
          new Attribute("o", "Test")));
      server.add(new Entry("ou=Dev,o=Test,c=AT", new Attribute("objectClass", "top", "organizationalUnit"),
          new Attribute("ou", "Dev")));
      Entry ca = new Entry(CA_DN, new Attribute("objectClass", "top", "applicationProcess", "pkiCA"),
          new Attribute("cn", "Test CA"), new Attribute("cACertificate;binary", p.ca));
      if (crl != null) ca.addAttribute("certificateRevocationList;binary", crl);
      server.add(ca);
      server.add(new Entry(ALICE_DN, new Attribute("objectClass", "top", "person",
          "organizationalPerson", "inetOrgPerson"), new Attribute("cn", "Alice Smith"),
          new Attribute("sn", "Smith"), new Attribute("mail", MAIL),
          new Attribute("userCertificate;binary", p.ee)));
      server.startListening();
    }

    /** "ldap://127.0.0.1:port/" */
    public String url() {
      return "ldap://127.0.0.1:" + server.getListenPort() + "/";
    }

    public void close() {
      server.shutDown(true);
    }
  }

  /**
   * A JDK HTTP server answering every path with the body (its Content-Length set, or sent chunked
   * without one, after a pause of delay ms) and counting the requests.
   */
  public static final class Http implements AutoCloseable {
    public final HttpServer server;
    public final AtomicReference<byte[]> body;
    public final AtomicInteger hits = new AtomicInteger();
    public volatile long delay;

    public Http(byte[] content, boolean contentLength) throws Exception {
      body = new AtomicReference<>(content);
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", x -> {
        hits.incrementAndGet();
        byte[] b = body.get();
        x.sendResponseHeaders(200, contentLength ? b.length : 0);
        try (OutputStream o = x.getResponseBody()) {
          if (delay > 0) {
            try {
              Thread.sleep(delay);
            } catch (InterruptedException e) {
              return;
            }
          }
          o.write(b);
        }
      });
      server.start();
    }

    /** "http://127.0.0.1:port/ca.crl" */
    public String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl";
    }

    public void close() {
      server.stop(0);
    }
  }
}
