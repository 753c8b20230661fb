package alvitor.repository;

import static alvitor.repository.TestPki.DS;
import static alvitor.repository.TestPki.KE;
import static org.junit.jupiter.api.Assertions.*;

import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartcardRepositoryTest {

    static final String PIN = "1234";
    static final byte[] A = "card-a".getBytes(), B = "card-b".getBytes(), PENDING = "card-pending".getBytes();
    static TestPki.Pki pki;
    static SmartcardRepositoryReader reader;
    SmartcardRepository rep;

    /**
     * The library path is read under the hidden key "" like every setting, so it is the one configured
     * value, a number: the token stand-in's file is put under that name in the working directory just
     * while the reader loads it.
     */
    @BeforeAll
    static void reader() throws Exception {
        pki = new TestPki.Pki();
        Path token = Path.of(TestPki.VALUE);
        Files.copy(Path.of("stubs", "token.properties"), token, StandardCopyOption.REPLACE_EXISTING);
        try {
            reader = new SmartcardRepositoryReader(TestPki.props());
        } finally {
            Files.deleteIfExists(token);
        }
    }

    private SmartcardRepository open() throws Exception {
        rep = (SmartcardRepository) reader.getInstance("0");
        rep.open(PIN);
        rep.deleteAll();
        return rep;
    }

    @AfterEach
    void close() {
        if (rep != null && rep.isOpened(false))
            rep.close();
    }

    // job 3 on the card
    @Test
    void storesAndReadsByAliasOnTheCard() throws Exception {
        open().storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ca, pki.ee});
        RSAPublicKey pub = (RSAPublicKey) pki.ee.getPublicKey();
        assertEquals(pub, rep.getPublicKey(A));
        SmartcardRSAPrivateKey key = (SmartcardRSAPrivateKey) rep.getPrivateKey(A);
        assertEquals(pub.getModulus(), key.getModulus());
        KeyPair kp = rep.getKeyPair(A);
        assertEquals(pub, kp.getPublic());
        assertEquals(pki.ee, rep.getX509Certificate(A));
        assertArrayEquals(new X509Certificate[] {pki.ee, pki.ca}, rep.getX509CertificateChain(A));
        assertArrayEquals(A, (byte[]) Collections.list(rep.aliases()).get(0));
        assertTrue(rep.containsAlias(A));
        assertTrue(rep.isKeyEntry(A));
        assertFalse(rep.containsAlias(B));

        rep.deletePrivateKey(A);
        assertFalse(rep.containsAlias(A));
        assertNull(rep.getPrivateKey(A));
    }

    // job 7
    @Test
    void cardRepositoryThroughItsReader() throws Exception {
        assertArrayEquals(new String[] {"0", "1"}, reader.getAvaiableRepositorys());
        assertEquals(2, reader.getRepositorysNumber());
        open().storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee, pki.ca});
        assertEquals(pki.ee, rep.getX509Certificate(A));

        KeyPair kp = rep.generateRSAKeyPair(PENDING, null, 1024);
        assertEquals(1024, ((java.security.interfaces.RSAPublicKey) kp.getPublic()).getModulus().bitLength());
        assertTrue(rep.isKeyEntry(PENDING));
        assertNull(rep.getX509CertificateChain(PENDING));

        X509Certificate cert = pki.issue(kp.getPublic(), 7, DS | KE);
        rep.updatePendingKeypair(B, new X509Certificate[] {cert, pki.ca});
        assertFalse(rep.containsAlias(PENDING));
        assertArrayEquals(new X509Certificate[] {cert, pki.ca}, rep.getX509CertificateChain(B));
        assertEquals(cert.getPublicKey(), rep.getPublicKey(B));

        rep.deleteAll();
        assertFalse(rep.aliases().hasMoreElements());
        rep.close();
        assertFalse(rep.isOpened(false));
        assertThrows(RepositoryException.class, () -> rep.open("4321"));
    }

    // job 8
    @Test
    void cardKeySignsThroughCryptAndStopsWithTheSession() throws Exception {
        open().storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee});
        SmartcardRSAPrivateKey key = (SmartcardRSAPrivateKey) rep.getPrivateKey(A);
        assertTrue(key.keyIsWorkingCheck());
        Signature signer = Signature.getInstance("SHA1withRSA", IAIK.getInstance());
        signer.initSign(key);
        signer.update("data".getBytes());
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pki.eeKeys.getPublic());
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signature));

        rep.close();
        assertFalse(key.keyIsWorkingCheck());
    }

    // fault: close() left the repository marked open, so a later open() without PIN did not read public objects
    @Test
    void publicKeyIsReadWithoutPinAfterClose() throws Exception {
        open().storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee});
        rep.close();
        rep.open();
        assertEquals(pki.ee.getPublicKey(), rep.getPublicKey(A));
        assertThrows(RepositoryException.class, () -> rep.getPrivateKey(A));
    }

    // fault: the reader swallowed the library's error and failed later with a NullPointerException
    @Test
    void readerOfAMissingLibraryFails() {
        assertThrows(RepositoryException.class,
            () -> new SmartcardRepositoryReader(new ByteArrayInputStream("=no-such-library\n".getBytes())));
    }
}
