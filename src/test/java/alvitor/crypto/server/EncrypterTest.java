/*
 * Round-trips EnvelopedData through Encrypter and StreamEncrypter for one recipient and for two,
 * using two TestPki hierarchies built once before all tests. Each encrypted message is written to
 * the temp directory and decrypted by openssl cms with the recipient's private key, so the output
 * is checked apart from the library's own decrypt. The decrypt tests go the other way, through a
 * raw private key, a PKCS#12 file and the RecipientInfo list, and check which keys are refused.
 */
package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encryption for one or several recipients and decryption; checked by openssl too. */
class EncrypterTest {

    static final byte[] TEXT = "text to be encrypted: 0123456789".getBytes();
    static final AlgorithmID DES3 = AlgorithmID.des_EDE3_CBC;
    /**
     * Built from a name, an OID and a JCE transformation string; the end of encrypt checks that
     * openssl reports aes-128-cbc for a message made with it.
     */
    static final AlgorithmID AES128 = new AlgorithmID("AES128-CBC", "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding");
    static TestPki one, two;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        // Both end-entity certificates get TestPki.KE | TestPki.DE; decryptRules builds one with
        // KE only to show that the difference matters.
        one = new TestPki("CN=Recipient One CA", "CN=Recipient One", TestPki.KE | TestPki.DE, null);
        two = new TestPki("CN=Recipient Two CA", "CN=Recipient Two", TestPki.KE | TestPki.DE, null);
    }

    /**
     * A fresh stream for each call, since each encrypt reads its stream to the end.
     */
    static InputStream in() {
        return new ByteArrayInputStream(TEXT);
    }

    /** openssl decrypts the EnvelopedData with the recipient's key and gives the text back. */
    void opensslDecrypts(byte[] p7m, PrivateKey key) throws Exception {
        // Both files are overwritten on every call, so the last e.p7m stays on disk for the cmsout
        // check at the end of encrypt.
        Files.write(dir.resolve("e.p7m"), p7m);
        Files.write(dir.resolve("key.pem"), TestPki.pem("PRIVATE KEY", key.getEncoded()));
        // openssl prints the decrypted content, which must equal TEXT exactly.
        assertEquals(new String(TEXT), TestPki.openssl(dir, "cms", "-decrypt", "-inform", "DER", "-in", "e.p7m", "-inkey", "key.pem"));
    }

    static byte[] bytes(InputStream in) throws Exception {
        return in.readAllBytes();
    }

    static byte[] bytes(Document doc) throws Exception {
        // Uses SignerTest's writeTo-based conversion so every test turns a Document into bytes the
        // same way.
        return SignerTest.toBytes(doc);
    }

    @Test
    void encrypt() throws Exception {
        Encrypter enc = new Encrypter();
        X509Certificate[] both = {one.ee, two.ee};
        // The three one-recipient forms: a stream with DES3 and -1 given explicitly, a byte array,
        // and a stream with the defaults.
        byte[][] forOne = {
            bytes(enc.encrypt(in(), one.ee, DES3, -1)),
            bytes(enc.encrypt(TEXT, one.ee)),
            bytes(enc.encrypt(in(), one.ee)),
        };
        for (byte[] p7m : forOne)
            opensslDecrypts(p7m, one.eeKeys.getPrivate());
        byte[][] forBoth = {
            bytes(enc.encrypt(in(), both, DES3, -1)),
            bytes(enc.encrypt(TEXT, both)),
            bytes(enc.encrypt(in(), both)),
        };
        // Every two-recipient message must open with either recipient's key.
        for (byte[] p7m : forBoth) {
            opensslDecrypts(p7m, one.eeKeys.getPrivate());
            opensslDecrypts(p7m, two.eeKeys.getPrivate());
        }
        StreamEncrypter se = new StreamEncrypter();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        se.encrypt(in(), one.ee, out);
        opensslDecrypts(out.toByteArray(), one.eeKeys.getPrivate());
        // setAlgorithm changes the cipher for later encrypt calls on the same StreamEncrypter;
        // reset empties out so that only the AES message is checked.
        se.setAlgorithm(AES128);
        out.reset();
        se.encrypt(in(), one.ee, out);
        opensslDecrypts(out.toByteArray(), one.eeKeys.getPrivate());
        // e.p7m still holds the AES message written by the call just above, so its printed
        // structure must name aes-128-cbc.
        assertTrue(TestPki.openssl(dir, "cms", "-cmsout", "-print", "-inform", "DER", "-in", "e.p7m").contains("aes-128-cbc"));
    }

    @Test
    void decrypt() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] forOne = bytes(enc.encrypt(TEXT, one.ee));
        assertArrayEquals(TEXT, enc.decrypt(forOne, one.eeKeys.getPrivate()));
        assertArrayEquals(TEXT, bytes(enc.decrypt(new ByteArrayInputStream(forOne), one.eeKeys.getPrivate())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamEncrypter().decrypt(new ByteArrayInputStream(forOne), one.eeKeys.getPrivate(), out);
        assertArrayEquals(TEXT, out.toByteArray());

        byte[] forBoth = bytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        // two's PKCS#12 file, opened with TestPki.SECRET, decrypts the second recipient's part of
        // the message.
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(forBoth), two.p12(), TestPki.SECRET.toCharArray()));
        // The recipient infos come back in the order the certificates were given: one first, then
        // two.
        RecipientInfo[] ri = enc.getRecipientInfo(new ByteArrayInputStream(forBoth));
        assertEquals(2, ri.length);
        assertEquals(one.ee.getIssuerDN(), ri[0].getIssuerAndSerialNumber().getIssuer());
        assertEquals(two.ee.getIssuerDN(), ri[1].getIssuerAndSerialNumber().getIssuer());
    }

    @Test
    void decryptRules() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] forBoth = bytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        // a key alone decrypts only what has exactly one recipient
        assertThrows(CryptoServerException.class, () -> enc.decrypt(forBoth, one.eeKeys.getPrivate()));
        // a PKCS#12 certificate without dataEncipherment is refused, one that is no recipient too
        TestPki keOnly = new TestPki("CN=Key Encipherment Only CA", "CN=Key Encipherment Only", TestPki.KE, null);
        // Encrypting to a certificate without DE works; only the PKCS#12 decryption below is
        // refused.
        byte[] forKeOnly = bytes(enc.encrypt(TEXT, keOnly.ee));
        char[] pw = TestPki.SECRET.toCharArray();
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(forKeOnly), keOnly.p12(), pw));
        // one's PKCS#12 is refused as well, because one is not a recipient of this message.
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(forKeOnly), one.p12(), pw));
    }
}
