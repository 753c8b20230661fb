/*
 * Drives the Signer and Encrypter methods that take a Repository instead of a raw key, both on a
 * password-protected PKCS#12 file and on the card from TestPki. Each signature is checked by
 * Signer or StreamSigner and again by openssl. Each encrypted message must decrypt from a
 * repository that holds one recipient's key and be refused by any other.
 */
package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import alvitor.repository.Pkcs12Repository;
import alvitor.repository.Repository;
import alvitor.repository.SmartcardRepository;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Repository forms of attached and detached signing, several signers and decryption, on Pkcs12Repository files and a SmartcardRepository on the token stand-in. */
class RepositoryFormsTest {

    static final byte[] TEXT = "text for the repository forms".getBytes();
    /**
     * The single alias under which every repository here stores its key; a lookup by alias and a
     * lookup by certificate must reach the same entry.
     */
    static final byte[] ALIAS = "me".getBytes();
    static TestPki one, two;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        one = new TestPki("CN=Repository One CA", "CN=Repository One", TestPki.DS | TestPki.KE | TestPki.DE, null);
        two = new TestPki("CN=Repository Two CA", "CN=Repository Two", TestPki.DS | TestPki.KE | TestPki.DE, null);
    }

    static InputStream in() {
        return new ByteArrayInputStream(TEXT);
    }

    /** A one-key PKCS#12 repository (TestPki.props: bits 0 and 2 set in every template). */
    Repository repository(TestPki pki) throws Exception {
        // The file is named after the subject DN, so one and two get separate files. openNew
        // refuses an existing file (see Pkcs12RepositoryTest), so a test may pass each pki here
        // only once; each test gets a new, empty temp directory.
        Pkcs12Repository rep = new Pkcs12Repository(TestPki.props(), dir.resolve(pki.ee.getSubjectDN() + ".p12").toString());
        rep.openNew("pw");
        rep.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), pki.chain());
        return rep;
    }

    /** The token stand-in's card holding the key and chain. */
    Repository card(TestPki pki) throws Exception {
        // Unlike repository, no open or password step comes before storing the key and chain under
        // ALIAS.
        SmartcardRepository card = TestPki.card();
        card.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), pki.chain());
        return card;
    }

    @Test
    void attachedSigningFromRepository() throws Exception {
        Signer signer = new Signer();
        Repository rep = repository(one), onCard = card(one);
        // Four combinations, file or card and selection by certificate or by alias; every one must
        // verify and carry one's full chain.
        for (SignedDocument doc : new SignedDocument[] {signer.signImplicit(in(), rep, one.ee), signer.signImplicit(in(), rep, ALIAS),
            signer.signImplicit(in(), onCard, one.ee), signer.signImplicit(in(), onCard, ALIAS)}) {
            assertTrue(signer.verifyAll(doc));
            assertArrayEquals(one.chain(), doc.getSignerCertChain(0));
            // null as the content argument means the content sits inside the signature, unlike the
            // detached test, which passes TEXT.
            assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, SignerTest.toBytes(doc), null));
        }
    }

    @Test
    void severalSigners() throws Exception {
        Signer signer = new Signer();
        // Repositories and aliases are paired by index, and the signer order is kept, as the
        // valid-certificate order and chain index 1 show.
        SignedDocument doc = signer.multipleSign(in(), new Repository[] {repository(one), repository(two)}, new byte[][] {ALIAS, ALIAS});
        assertTrue(signer.verifyAll(doc));
        assertArrayEquals(new X509Certificate[] {one.ee, two.ee}, signer.getValidSignerCertificates());
        assertArrayEquals(two.chain(), doc.getSignerCertChain(1));
        assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, SignerTest.toBytes(doc), null));
    }

    @Test
    void detachedSigningFromRepository() throws Exception {
        Signer signer = new Signer();
        Repository rep = repository(one);
        for (byte[] sig : new byte[][] {signer.signExplicit(in(), rep, one.ee), signer.signExplicit(in(), rep, ALIAS)}) {
            // verifyExplicit returns the signer's certificate when the detached signature matches
            // the content stream.
            assertEquals(one.ee, new StreamSigner().verifyExplicit(new ByteArrayInputStream(sig), in()));
            assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, sig, TEXT));
        }
    }

    @Test
    void decryptWithRepository() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] p7m = SignerTest.toBytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        // The message is for both recipients, so two's file repository and one's card each decrypt
        // it.
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(p7m), repository(two)));
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(p7m), card(one)));
        byte[] notForOne = SignerTest.toBytes(enc.encrypt(TEXT, two.ee));
        // A message for two alone is refused by a repository that holds only one's key.
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(notForOne), repository(one)));
    }
}
