package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6 and 7: encryption for one or several recipients and decryption; checked by openssl too. */
class EncrypterTest {

    static final byte[] TEXT = "text to be encrypted: 0123456789".getBytes();
    static final AlgorithmID DES3 = AlgorithmID.des_EDE3_CBC;
    static final AlgorithmID AES128 = new AlgorithmID("AES128-CBC", "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding");
    static Pki one, two;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        one = new Pki("Recipient One", Pki.KE | Pki.DE);
        two = new Pki("Recipient Two", Pki.KE | Pki.DE);
    }

    static InputStream in() {
        return new ByteArrayInputStream(TEXT);
    }

    /** openssl decrypts the EnvelopedData with the recipient's key and gives the text back. */
    void opensslDecrypts(byte[] p7m, PrivateKey key) throws Exception {
        Pki.write(dir, "e.p7m", p7m);
        Pki.write(dir, "key.pem", ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
            + "\n-----END PRIVATE KEY-----\n").getBytes());
        assertEquals(new String(TEXT), Pki.openssl(dir, "cms", "-decrypt", "-inform", "DER", "-in", "e.p7m", "-inkey", "key.pem"));
    }

    static byte[] bytes(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    static byte[] bytes(Document doc) throws Exception {
        return SignerTest.toBytes(doc);
    }

    @Test
    void job6_encrypt() throws Exception {
        Encrypter enc = new Encrypter();
        X509Certificate[] both = {one.ee, two.ee};
        byte[][] forOne = {
            bytes(enc.encrypt(in(), one.ee, DES3, -1)),
            bytes(enc.encrypt(TEXT, one.ee)),
            bytes(enc.encrypt(in(), one.ee)),
            bytes(enc.encrypt(TEXT, one.ee, AES128, 128)),
        };
        for (byte[] p7m : forOne)
            opensslDecrypts(p7m, one.eeKeys.getPrivate());
        byte[][] forBoth = {
            bytes(enc.encrypt(in(), both, DES3, -1)),
            bytes(enc.encrypt(TEXT, both)),
            bytes(enc.encrypt(in(), both)),
            bytes(enc.encrypt(TEXT, both, DES3, -1)),
        };
        for (byte[] p7m : forBoth) {
            opensslDecrypts(p7m, one.eeKeys.getPrivate());
            opensslDecrypts(p7m, two.eeKeys.getPrivate());
        }
        StreamEncrypter se = new StreamEncrypter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        se.encrypt(in(), one.ee, out);
        opensslDecrypts(out.toByteArray(), one.eeKeys.getPrivate());
        se.setAlgorithm(AES128);
        out.reset();
        se.encrypt(in(), one.ee, out);
        opensslDecrypts(out.toByteArray(), one.eeKeys.getPrivate());
        assertTrue(Pki.openssl(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "e.p7m").contains("aes-128-cbc"));
    }

    @Test
    void job7_decrypt() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] forOne = bytes(enc.encrypt(TEXT, one.ee));
        assertArrayEquals(TEXT, enc.decrypt(forOne, one.eeKeys.getPrivate()));
        assertArrayEquals(TEXT, bytes(enc.decrypt(new ByteArrayInputStream(forOne), one.eeKeys.getPrivate())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamEncrypter().decrypt(new ByteArrayInputStream(forOne), one.eeKeys.getPrivate(), out);
        assertArrayEquals(TEXT, out.toByteArray());

        byte[] forBoth = bytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(forBoth), two.p12(), Pki.PW));
        RecipientInfo[] ri = enc.getRecipientInfo(new ByteArrayInputStream(forBoth));
        assertEquals(2, ri.length);
        assertEquals(one.ee.getIssuerDN(), ri[0].getIssuerAndSerialNumber().getIssuer());
        assertEquals(two.ee.getIssuerDN(), ri[1].getIssuerAndSerialNumber().getIssuer());

        // what openssl encrypts decrypts too
        Pki.write(dir, "data", TEXT);
        Pki.write(dir, "cert.der", one.ee.getEncoded());
        Pki.openssl(dir, "cms", "-encrypt", "-des3", "-in", "data", "-outform", "DER", "-out", "o.p7m", "-recip", "cert.der");
        assertArrayEquals(TEXT, enc.decrypt(java.nio.file.Files.readAllBytes(dir.resolve("o.p7m")), one.eeKeys.getPrivate()));
    }

    @Test
    void decryptRules() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] forBoth = bytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        // a key alone decrypts only what has exactly one recipient
        assertThrows(CryptoServerException.class, () -> enc.decrypt(forBoth, one.eeKeys.getPrivate()));
        // a PKCS#12 certificate without dataEncipherment is refused, one that is no recipient too
        Pki keOnly = new Pki("Key Encipherment Only", Pki.KE);
        byte[] forKeOnly = bytes(enc.encrypt(TEXT, keOnly.ee));
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(forKeOnly), keOnly.p12(), Pki.PW));
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(forKeOnly), one.p12(), Pki.PW));
    }
}
