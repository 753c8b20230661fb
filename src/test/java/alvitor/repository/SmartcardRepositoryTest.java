/*
 * Checks SmartcardRepository, which files private keys, public keys and certificate chains on a
 * card under byte-array aliases, using the card and reader that TestPki supplies. Each test takes
 * a repository from TestPki.card(), and all tests share one test PKI built once before them. The
 * tests cover storing and reading an entry and the two-step path where generateRSAKeyPair makes a
 * pending entry that updatePendingKeypair later files under a final alias with its chain. They
 * also cover signing through the IAIK provider with a card key that stops working once the session
 * closes, reopening without a PIN, and picking a free alias.
 */
package alvitor.repository;

import static alvitor.TestPki.DS;
import static alvitor.TestPki.KE;
import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartcardRepositoryTest {

    /**
     * Fixed aliases; PENDING names a freshly generated key pair that has no certificate yet.
     */
    static final byte[] A = "card-a".getBytes(), B = "card-b".getBytes(), PENDING = "card-pending".getBytes();
    static TestPki pki;

    @BeforeAll
    static void keys() throws Exception {
        pki = TestPki.pki();
    }

    @Test
    void storesAndReadsByAliasOnTheCard() throws Exception {
        SmartcardRepository rep = TestPki.card();
        // The chain goes in CA first, yet the read-back below expects the end-entity certificate
        // first, so the repository returns chains leaf first.
        rep.storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ca, pki.ee});
        RSAPublicKey pub = (RSAPublicKey) pki.ee.getPublicKey();
        assertEquals(pub, rep.getPublicKey(A));
        SmartcardRSAPrivateKey key = (SmartcardRSAPrivateKey) rep.getPrivateKey(A);
        assertEquals(pub.getModulus(), key.getModulus());
        KeyPair kp = rep.getKeyPair(A);
        assertEquals(pub, kp.getPublic());
        assertEquals(pki.ee, rep.getX509Certificate(A));
        assertArrayEquals(new X509Certificate[] {pki.ee, pki.ca}, rep.getX509CertificateChain(A));
        // One stored entry gives exactly one alias.
        assertArrayEquals(A, (byte[]) Collections.list(rep.aliases()).get(0));
        assertTrue(rep.containsAlias(A));
        assertTrue(rep.isKeyEntry(A));
        assertFalse(rep.containsAlias(B));

        rep.deletePrivateKey(A);
        assertFalse(rep.containsAlias(A));
        // After deletion the lookup gives null rather than throwing.
        assertNull(rep.getPrivateKey(A));
    }

    @Test
    void cardRepositoryThroughItsReader() throws Exception {
        SmartcardRepositoryReader reader = TestPki.smartcardReader();
        // The reader lists its two repositories by the names "0" and "1".
        assertArrayEquals(new String[] {"0", "1"}, reader.getAvaiableRepositorys());
        assertEquals(2, reader.getRepositorysNumber());
        SmartcardRepository rep = TestPki.card();
        rep.storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee, pki.ca});
        assertEquals(pki.ee, rep.getX509Certificate(A));

        // A pending entry is a key entry without a chain: getX509CertificateChain gives null until
        // a certificate is attached.
        KeyPair kp = rep.generateRSAKeyPair(PENDING, null, 1024);
        assertEquals(1024, ((java.security.interfaces.RSAPublicKey) kp.getPublic()).getModulus().bitLength());
        assertTrue(rep.isKeyEntry(PENDING));
        assertNull(rep.getX509CertificateChain(PENDING));

        X509Certificate cert = TestPki.cert("CN=Test EE", kp.getPublic(), pki.ca, pki.caKeys.getPrivate(), DS | KE, false, null);
        // Filing moves the entry from PENDING to alias B, so the pending alias is gone afterwards
        // and B carries the given chain and the certificate's public key.
        rep.updatePendingKeypair(B, new X509Certificate[] {cert, pki.ca});
        assertFalse(rep.containsAlias(PENDING));
        assertArrayEquals(new X509Certificate[] {cert, pki.ca}, rep.getX509CertificateChain(B));
        assertEquals(cert.getPublicKey(), rep.getPublicKey(B));

        rep.deleteAll();
        assertFalse(rep.aliases().hasMoreElements());
        rep.close();
        assertFalse(rep.isOpened(false));
        // After close the repository reports itself not open, and opening it with this PIN throws
        // RepositoryException.
        assertThrows(RepositoryException.class, () -> rep.open("4321"));
    }

    @Test
    void cardKeySignsThroughCryptAndStopsWithTheSession() throws Exception {
        SmartcardRepository rep = TestPki.card();
        rep.storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee});
        SmartcardRSAPrivateKey key = (SmartcardRSAPrivateKey) rep.getPrivateKey(A);
        assertTrue(key.keyIsWorkingCheck());
        // Signing runs through the IAIK provider with the card key, while verifying uses the
        // default JDK provider and the software public key, so a passing check shows the card
        // holds the same private key.
        Signature signer = Signature.getInstance("SHA1withRSA", IAIK.getInstance());
        signer.initSign(key);
        signer.update("data".getBytes());
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(pki.eeKeys.getPublic());
        verifier.update("data".getBytes());
        assertTrue(verifier.verify(signature));

        rep.close();
        // The key object outlives the session but no longer works once the repository is closed.
        assertFalse(key.keyIsWorkingCheck());
    }

    // fault: close() left the repository marked open, so a later open() without PIN did not read public objects
    @Test
    void publicKeyIsReadWithoutPinAfterClose() throws Exception {
        SmartcardRepository rep = TestPki.card();
        rep.storePrivateKey(A, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee});
        rep.close();
        rep.open();
        assertEquals(pki.ee.getPublicKey(), rep.getPublicKey(A));
        // Without the PIN the public key is readable, but asking for the private key throws.
        assertThrows(RepositoryException.class, () -> rep.getPrivateKey(A));
    }

    // fault: the reader swallowed the library's error and failed later with a NullPointerException
    @Test
    void readerOfAMissingLibraryFails() {
        // The one property names a library that cannot be loaded; construction itself must throw
        // RepositoryException.
        assertThrows(RepositoryException.class,
            () -> new SmartcardRepositoryReader(new ByteArrayInputStream("=no-such-library\n".getBytes())));
    }

    // fault: the final alias was a count of the aliases with its prefix, so after a deletion it named one still in use
    @Test
    void certifiedKeyGetsAFreeAliasAfterADeletion() throws Exception {
        SmartcardRepository rep = TestPki.card();
        X509Certificate[] certs = new X509Certificate[3];
        for (int i = 0; i < 3; i++) {
            // Each round generates a pending pair, certifies its public key and files it with the
            // int overload of updatePendingKeypair; after the second round the first filed key is
            // deleted, so the third key is filed while one earlier entry remains.
            KeyPair kp = rep.generateRSAKeyPair(PENDING, null, 1024);
            certs[i] = TestPki.cert("CN=Test EE", kp.getPublic(), pki.ca, pki.caKeys.getPrivate(), DS | KE, false, null);
            rep.updatePendingKeypair(0, new X509Certificate[] {certs[i]});
            if (i == 1)
                rep.deletePrivateKey(rep.findAlias(certs[0].getPublicKey()));
        }
        assertNotNull(rep.findAlias(certs[1].getPublicKey()));
        // The two remaining certified keys must sit under different aliases.
        assertFalse(Arrays.equals(rep.findAlias(certs[1].getPublicKey()), rep.findAlias(certs[2].getPublicKey())));
    }
}
