package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.repository.Pkcs12Repository;
import alvitor.repository.Repository;
import alvitor.repository.RepositoryProperties;
import alvitor.repository.SmartcardRepository;
import alvitor.repository.SmartcardRepositoryReader;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Repository forms of jobs 1, 2, 3 and 7, on Pkcs12Repository files and a SmartcardRepository on the token stand-in. */
class RepositoryFormsTest {

    static final byte[] TEXT = "text for the repository forms".getBytes();
    static final byte[] ALIAS = "me".getBytes();
    static final String VALUE = "10100";
    static Pki one, two;
    SmartcardRepository card;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        one = new Pki("Repository One", Pki.DS | Pki.KE | Pki.DE);
        two = new Pki("Repository Two", Pki.DS | Pki.KE | Pki.DE);
    }

    static InputStream in() {
        return new ByteArrayInputStream(TEXT);
    }

    /**
     * A one-key PKCS#12 repository. The setting names are hidden (all read under the key ""), so the
     * configuration is the one line "=value" (as in the repository tests): bits 0 and 2 set in every template.
     */
    Repository repository(Pki pki) throws Exception {
        Pkcs12Repository rep = new Pkcs12Repository(props(), dir.resolve(pki.ee.getSubjectDN() + ".p12").toString());
        rep.openNew("pw");
        rep.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), pki.chain());
        return rep;
    }

    static RepositoryProperties props() throws Exception {
        RepositoryProperties props = new RepositoryProperties();
        props.load(new StringReader("=" + VALUE + "\n"));
        return props;
    }

    /**
     * The token stand-in's card holding the key and chain. The library path is that one configured value too,
     * so the token file is put under that name in the working directory while the reader loads it.
     */
    Repository card(Pki pki) throws Exception {
        Path token = Path.of(VALUE);
        Files.copy(Path.of("stubs", "token.properties"), token, StandardCopyOption.REPLACE_EXISTING);
        try {
            card = (SmartcardRepository) new SmartcardRepositoryReader(props()).getInstance(0);
        } finally {
            Files.delete(token);
        }
        card.open("1234");
        card.deleteAll();
        card.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), pki.chain());
        return card;
    }

    @AfterEach
    void closeCard() {
        if (card != null && card.isOpened(false))
            card.close();
    }

    @Test
    void job1_attachedSigningFromRepository() throws Exception {
        Signer signer = new Signer();
        Repository rep = repository(one), onCard = card(one);
        for (SignedDocument doc : new SignedDocument[] {signer.signImplicit(in(), rep, one.ee), signer.signImplicit(in(), rep, ALIAS),
            signer.signImplicit(in(), onCard, one.ee), signer.signImplicit(in(), onCard, ALIAS)}) {
            assertTrue(signer.verifyAll(doc));
            assertArrayEquals(one.chain(), doc.getSignerCertChain(0));
            Pki.write(dir, "s.p7m", SignerTest.toBytes(doc));
            assertEquals(new String(TEXT), Pki.openssl(dir, "cms", "-verify", "-inform", "DER", "-in", "s.p7m", "-noverify"));
        }
    }

    @Test
    void cardKeyRefusedOnceTheCardIsClosed() throws Exception {
        java.security.PrivateKey key = card(one).getSignatureKey(ALIAS);
        assertTrue(new Signer().verifyAll(new Signer().signImplicit(TEXT, key, one.chain())));
        card.close();
        assertThrows(CryptoServerException.class, () -> new Signer().signImplicit(TEXT, key, one.chain()));
        assertThrows(java.security.SignatureException.class,
            () -> new StreamSigner().sign(in(), one.chain(), key, new java.io.ByteArrayOutputStream()));
    }

    @Test
    void job2_severalSigners() throws Exception {
        Signer signer = new Signer();
        SignedDocument doc = signer.multipleSign(in(), new Repository[] {repository(one), repository(two)}, new byte[][] {ALIAS, ALIAS});
        assertTrue(signer.verifyAll(doc));
        assertArrayEquals(new X509Certificate[] {one.ee, two.ee}, signer.getValidSignerCertificates());
        assertArrayEquals(two.chain(), doc.getSignerCertChain(1));
        Pki.write(dir, "m.p7m", SignerTest.toBytes(doc));
        assertEquals(new String(TEXT), Pki.openssl(dir, "cms", "-verify", "-inform", "DER", "-in", "m.p7m", "-noverify"));
    }

    @Test
    void job3_detachedSigningFromRepository() throws Exception {
        Signer signer = new Signer();
        Repository rep = repository(one);
        for (byte[] sig : new byte[][] {signer.signExplicit(in(), rep, one.ee), signer.signExplicit(in(), rep, ALIAS)}) {
            assertEquals(one.ee, new StreamSigner().verifyExplicit(new ByteArrayInputStream(sig), in()));
            SignerTest.opensslVerifiesDetached(dir, TEXT, sig);
        }
    }

    @Test
    void job7_decryptWithRepository() throws Exception {
        Encrypter enc = new Encrypter();
        byte[] p7m = SignerTest.toBytes(enc.encrypt(TEXT, new X509Certificate[] {one.ee, two.ee}));
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(p7m), repository(two)));
        assertArrayEquals(TEXT, enc.decrypt(new ByteArrayInputStream(p7m), card(one)));
        byte[] notForOne = SignerTest.toBytes(enc.encrypt(TEXT, two.ee));
        assertThrows(CryptoServerException.class, () -> enc.decrypt(new ByteArrayInputStream(notForOne), repository(one)));
    }
}
