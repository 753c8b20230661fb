package alvitor.crypto.server;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import iaik.pkcs.pkcs12.PKCS12;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys, certificates, PKCS#12 files and openssl runs the crypto tests share. */
final class Pki {

    static final int DS = KeyUsage.digitalSignature, KE = KeyUsage.keyEncipherment, DE = KeyUsage.dataEncipherment;
    static final char[] PW = "secret".toCharArray();

    final KeyPair caKeys = rsa(), eeKeys = rsa();
    final X509Certificate ca, ee;

    /** A CA and an end-entity certificate it issued with the key usages given. */
    Pki(String name, int usage) throws Exception {
        ca = cert("CN=" + name + " CA", caKeys.getPublic(), "CN=" + name + " CA", caKeys.getPrivate(), 1, KeyUsage.keyCertSign, true);
        ee = cert("CN=" + name, eeKeys.getPublic(), "CN=" + name + " CA", caKeys.getPrivate(), 2, usage, false);
    }

    X509Certificate[] chain() {
        return new X509Certificate[] {ee, ca};
    }

    /** A PKCS#12 file (as the JDK writes it) with the end-entity key and chain. */
    PKCS12 p12() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("ee", eeKeys.getPrivate(), PW, chain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PW);
        return new PKCS12(new ByteArrayInputStream(out.toByteArray()));
    }

    static KeyPair rsa() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey signer, long serial, int usage, boolean ca)
        throws Exception {
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
            new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key);
        if (usage != 0)
            b.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)).getEncoded());
    }

    /** Writes the bytes to dir/name; gives the path. */
    static Path write(Path dir, String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes);
    }

    /** Runs openssl in dir; gives its standard output, fails on a non-zero exit. */
    static String openssl(Path dir, String... args) throws Exception {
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
}
