package alvitor.repository;

import iaik.x509.X509Certificate;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates and the configuration the repository tests share. */
final class TestPki {

    /**
     * The setting names are hidden (all read under the key ""), so a configuration is the one line
     * "=value": the value is every alias prefix, both key algorithms, both key sizes (so a number) and
     * all three key-usage templates (character i = '1' sets bit i: here digitalSignature and keyEncipherment).
     */
    static final String VALUE = "10100";

    static final int DS = KeyUsage.digitalSignature, KE = KeyUsage.keyEncipherment;

    static RepositoryProperties props() throws Exception {
        RepositoryProperties props = new RepositoryProperties();
        props.load(new StringReader("=" + VALUE + "\n"));
        return props;
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long serial, int usage, boolean ca)
        throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
            new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
    }

    /** A test CA and an end-entity key and certificate (digitalSignature, keyEncipherment) it issued. */
    static final class Pki {
        final KeyPair caKeys, eeKeys;
        final X509Certificate ca, ee;

        Pki() throws Exception {
            caKeys = rsa();
            eeKeys = rsa();
            ca = cert("CN=Test CA", caKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 1, KeyUsage.keyCertSign, true);
            ee = cert("CN=Test EE", eeKeys.getPublic(), "CN=Test CA", caKeys.getPrivate(), 2, DS | KE, false);
        }

        X509Certificate issue(PublicKey key, long serial, int usage) throws Exception {
            return cert("CN=Test EE " + serial, key, "CN=Test CA", caKeys.getPrivate(), serial, usage, false);
        }
    }

    /** Runs openssl in dir; gives its output, fails on a non-zero exit. */
    static String openssl(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("openssl"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS))
            p.destroyForcibly();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.exitValue() != 0)
            throw new AssertionError("openssl " + cmd + ": " + out);
        return out;
    }

    private TestPki() {
    }
}
