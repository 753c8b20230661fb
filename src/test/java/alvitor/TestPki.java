package alvitor;

import alvitor.repository.RepositoryProperties;
import alvitor.repository.SmartcardRepository;
import alvitor.repository.SmartcardRepositoryReader;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
 * Keys, certificates, CRLs and openssl runs the tests share, made with Bouncy Castle: the one PKI of
 * the test run (root CA "CN=Test CA,O=Test,C=AT", end entity "CN=Alice Smith,OU=Dev,O=Test,C=AT"
 * with mail alice@example.org), an in-memory LDAP directory and an HTTP server (both on 127.0.0.1
 * with a free port), the repository configuration and the trust manager's home.
 */
public final class TestPki {

    public static final String CA_DN = "cn=Test CA,o=Test,c=AT";
    public static final String ALICE_DN = "cn=Alice Smith,ou=Dev,o=Test,c=AT";
    public static final String MAIL = "alice@example.org";
    public static final String MANAGER = "cn=Manager";
    public static final String SECRET = "secret";
    public static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    /** the invalidity date of the end entity's revocation in crl(true) */
    public static final long INVALID = 1_600_000_000_000L;
    public static final int DS = KeyUsage.digitalSignature, KE = KeyUsage.keyEncipherment, DE = KeyUsage.dataEncipherment;

    /**
     * The setting names are hidden (all read under the key ""), so a repository configuration is the one line
     * "=value": the value is every alias prefix, both key algorithms, both key sizes (so a number) and all three
     * key-usage templates (character i = '1' sets bit i: here digitalSignature and keyEncipherment).
     */
    public static final String VALUE = "10100";

    /** every certificate is valid from a day before the run till a year after it */
    private static final long START = System.currentTimeMillis();
    private static final AtomicLong SERIAL = new AtomicLong(START);
    private static TestPki pki;
    private static SmartcardRepository card;

    public final KeyPair caKeys = rsa(), eeKeys = rsa();
    public final X509Certificate ca, ee;

    /** A root CA and an end entity it issued, with the key usage and mail (null: none) given. */
    public TestPki(String caSubject, String eeSubject, int eeUsage, String mail) throws Exception {
        ca = root(caSubject, caKeys);
        ee = cert(eeSubject, eeKeys.getPublic(), ca, caKeys.getPrivate(), eeUsage, false, mail);
    }

    /** The one PKI of the test run (keys are made once): end-entity usage digitalSignature and keyEncipherment. */
    public static synchronized TestPki pki() throws Exception {
        if (pki == null)
            pki = new TestPki("CN=Test CA,O=Test,C=AT", "CN=Alice Smith,OU=Dev,O=Test,C=AT", DS | KE, MAIL);
        return pki;
    }

    public X509Certificate[] chain() {
        return new X509Certificate[] {ee, ca};
    }

    /** A PKCS#12 file (as the JDK writes it, password SECRET) with the end-entity key and chain. */
    public PKCS12 p12() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("ee", eeKeys.getPrivate(), SECRET.toCharArray(), chain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, SECRET.toCharArray());
        return new PKCS12(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * A CRL of the CA valid for a day, with 30 other serials (so its DER is over 1000 bytes) and, if asked,
     * the end entity revoked (key compromise, invalid since INVALID).
     */
    public X509CRL crl(boolean revokeEE) throws Exception {
        Revoked[] entries = new Revoked[revokeEE ? 31 : 30];
        for (int i = 0; i < 30; i++)
            entries[i] = new Revoked(BigInteger.valueOf(1000 + i), CRLReason.superseded, null);
        if (revokeEE)
            entries[30] = new Revoked(ee.getSerialNumber(), CRLReason.keyCompromise, new Date(INVALID));
        return crl(ca, caKeys.getPrivate(), new Date(System.currentTimeMillis() + DAY), entries);
    }

    public static KeyPair rsa() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed CA certificate (keyCertSign, cRLSign). */
    public static X509Certificate root(String subject, KeyPair keys) throws Exception {
        return cert(subject, keys.getPublic(), null, keys.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, true, null);
    }

    /**
     * A certificate with a serial of its own, signed by the issuer's key (issuer null: self-signed), with basic
     * constraints, key usage (0: none), the mail as subject alternative name (null: none) and more extensions.
     */
    public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer, int usage,
        boolean ca, String mail, Extension... more) throws Exception {
        X500Principal name = new X500Principal(subject);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? name : issuer.getSubjectX500Principal(),
            BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(START - DAY), new Date(START + 365 * DAY), name, key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (usage != 0)
            b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        if (mail != null)
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, mail)));
        for (Extension e : more)
            b.addExtension(e);
        return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
    }

    /** A CRL entry: reason 0 leaves out the reason code, invalidity null the invalidity date (which comes first). */
    public record Revoked(BigInteger serial, int reason, Date invalidity) {
    }

    /** A CRL of the issuer from an hour ago till nextUpdate; its entries were revoked an hour ago. */
    public static X509CRL crl(X509Certificate issuer, PrivateKey key, Date nextUpdate, Revoked... entries) throws Exception {
        Date past = new Date(System.currentTimeMillis() - HOUR);
        JcaX509v2CRLBuilder b = new JcaX509v2CRLBuilder(issuer.getSubjectX500Principal(), past);
        b.setNextUpdate(nextUpdate);
        for (Revoked r : entries) {
            ExtensionsGenerator g = new ExtensionsGenerator();
            if (r.invalidity() != null)
                g.addExtension(Extension.invalidityDate, false, new ASN1GeneralizedTime(r.invalidity()));
            if (r.reason() != 0)
                g.addExtension(Extension.reasonCode, false, CRLReason.lookup(r.reason()));
            b.addCRLEntry(r.serial(), past, g.isEmpty() ? null : g.generate());
        }
        return new X509CRL(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded());
    }

    /** The DER bytes as PEM of the type given (e.g. "CERTIFICATE"). */
    public static byte[] pem(String type, byte[] der) {
        return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type
            + "-----\n").getBytes();
    }

    /** Runs openssl in dir; gives its standard output, fails on a non-zero exit. */
    public static String openssl(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve("openssl.err").toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
        if (p.exitValue() != 0)
            throw new AssertionError(cmd + ": " + Files.readString(dir.resolve("openssl.err")));
        return out;
    }

    /** What openssl gives back on checking the signature (its chain not checked): attached, or of the content given. */
    public static String verifiedByOpenssl(Path dir, byte[] signature, byte[] content) throws Exception {
        Files.write(dir.resolve("signature"), signature);
        if (content == null)
            return openssl(dir, "cms", "-verify", "-inform", "DER", "-in", "signature", "-noverify");
        Files.write(dir.resolve("data"), content);
        return openssl(dir, "cms", "-verify", "-inform", "DER", "-in", "signature", "-content", "data", "-noverify");
    }

    public static RepositoryProperties props() throws Exception {
        RepositoryProperties props = new RepositoryProperties();
        props.load(new StringReader("=" + VALUE + "\n"));
        return props;
    }

    /**
     * A reader of the token stand-in. The library path is read under the hidden key "" like every setting, so it
     * is the one configured value, a number: the token file is put under that name in the working directory just
     * while the reader loads it.
     */
    public static SmartcardRepositoryReader smartcardReader() throws Exception {
        Path token = Path.of(VALUE);
        Files.copy(Path.of("stubs", "token.properties"), token, StandardCopyOption.REPLACE_EXISTING);
        try {
            return new SmartcardRepositoryReader(props());
        } finally {
            Files.delete(token);
        }
    }

    /** The token stand-in's first card as a repository, opened with the user PIN and emptied (the one given before is closed). */
    public static synchronized SmartcardRepository card() throws Exception {
        if (card != null && card.isOpened(false))
            card.close();
        card = (SmartcardRepository) smartcardReader().getInstance("0");
        card.open("1234");
        card.deleteAll();
        return card;
    }

    /**
     * A new trust manager: an empty home in dir (as TrustManagerWrapper.makeEmptyFiles does), then
     * loaded through the API. The trust manager's state is static, so every trust-manager test starts with this.
     */
    public static TrustmanagerAPI home(Path dir, String pw) throws Exception {
        Security.addProvider(new IAIK());
        TrustedTime.init(null, null);
        TrustEnv.localDirs_are_available = true;
        TrustEnv.isGUI = false;
        Integrity.setPassword(pw.toCharArray());
        TrustEnv.initialize(dir.toString());
        new CertStore();
        new TrustStore();
        new CRLManager();
        Trustmanager.store();
        TrustmanagerAPI api = new TrustmanagerAPI();
        api.load(dir.toString(), pw.toCharArray());
        return api;
    }

    /**
     * An in-memory directory of the run's PKI with suffix c=AT: c=AT, o=Test, ou=Dev, the CA entry (pkiCA with
     * cACertificate;binary and, if given, certificateRevocationList;binary) and Alice's entry (inetOrgPerson with
     * mail and userCertificate;binary); more (empty) base DNs may be given. Anonymous reads and writes are
     * allowed; cn=Manager binds with SECRET.
     */
    public static final class Ldap implements AutoCloseable {
        public final InMemoryDirectoryServer server;

        public Ldap(X509CRL crl, String... moreBases) throws Exception {
            TestPki p = pki();
            String[] bases = new String[moreBases.length + 1];
            bases[0] = "c=AT";
            System.arraycopy(moreBases, 0, bases, 1, moreBases.length);
            InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(bases);
            cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
            cfg.addAdditionalBindCredentials(MANAGER, SECRET);
            server = new InMemoryDirectoryServer(cfg);
            server.add(new Entry("c=AT", new Attribute("objectClass", "top", "country"), new Attribute("c", "AT")));
            server.add(new Entry("o=Test,c=AT", new Attribute("objectClass", "top", "organization"), new Attribute("o", "Test")));
            server.add(new Entry("ou=Dev,o=Test,c=AT", new Attribute("objectClass", "top", "organizationalUnit"),
                new Attribute("ou", "Dev")));
            Entry ca = new Entry(CA_DN, new Attribute("objectClass", "top", "applicationProcess", "pkiCA"),
                new Attribute("cn", "Test CA"), new Attribute("cACertificate;binary", p.ca.getEncoded()));
            if (crl != null)
                ca.addAttribute("certificateRevocationList;binary", crl.getEncoded());
            server.add(ca);
            server.add(new Entry(ALICE_DN, new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
                new Attribute("cn", "Alice Smith"), new Attribute("sn", "Smith"), new Attribute("mail", MAIL),
                new Attribute("userCertificate;binary", p.ee.getEncoded())));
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
     * A JDK HTTP server answering every path with the body (its Content-Length set, or sent chunked without one,
     * after a pause of delay ms) and counting the requests.
     */
    public static final class Http implements AutoCloseable {
        private final HttpServer server;
        public final AtomicInteger hits = new AtomicInteger();
        public volatile long delay;

        public Http(byte[] body, boolean contentLength) throws Exception {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", x -> {
                hits.incrementAndGet();
                x.sendResponseHeaders(200, contentLength ? body.length : 0);
                try (OutputStream o = x.getResponseBody()) {
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    o.write(body);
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
