/*
 * Signs TEXT with the one TestPki hierarchy through Signer and StreamSigner, in attached and
 * detached form, from a raw key with a chain or from a PKCS#12 file. Every signature is verified
 * by the library and by openssl; verification also runs on a copy with one content bit flipped and
 * against other content, where it must fail. The static helpers toBytes and indexOf are shared
 * with the other crypto server tests.
 */
package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Attached and detached signing, several signers, verification; checked by openssl too. */
class SignerTest {

    static final byte[] TEXT = "text to be signed: 0123456789".getBytes();
    static TestPki pki;

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        pki = TestPki.pki();
    }

    static InputStream in() {
        return new ByteArrayInputStream(TEXT);
    }

    @Test
    void attachedSigning() throws Exception {
        Signer signer = new Signer();
        // The chain is given CA first here, while the other calls pass pki.chain(); both must give
        // a signature that verifies.
        X509Certificate[] caFirst = {pki.ca, pki.ee};
        SignedDocument[] docs = {
            signer.signImplicit(TEXT, pki.eeKeys.getPrivate(), caFirst),
            signer.signImplicit(in(), pki.eeKeys.getPrivate(), pki.chain()),
            signer.signImplicit(in(), pki.p12(), TestPki.SECRET.toCharArray()),
        };
        for (SignedDocument doc : docs) {
            assertTrue(signer.verifyAll(doc));
            // getValidSignerCertificates reports the result of the last verifyAll call on this
            // Signer.
            assertEquals(pki.ee, signer.getValidSignerCertificates()[0]);
            assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, toBytes(doc), null));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamSigner().sign(in(), pki.chain(), pki.eeKeys.getPrivate(), out);
        assertTrue(signer.verifyAll(new SignedDocument(out.toByteArray())));
        assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, out.toByteArray(), null));
    }

    @Test
    void detachedSigning() throws Exception {
        Signer signer = new Signer();
        byte[][] sigs = {
            signer.signExplicit(in(), pki.eeKeys.getPrivate(), pki.chain()),
            signer.signExplicit(in(), pki.p12(), TestPki.SECRET.toCharArray()),
            null,
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StreamSigner().signExplicit(in(), pki.chain(), pki.eeKeys.getPrivate(), out);
        // The third slot, left null above, takes StreamSigner's detached output, so all three
        // forms go through one loop.
        sigs[2] = out.toByteArray();
        for (byte[] sig : sigs) {
            assertEquals(new String(TEXT), TestPki.verifiedByOpenssl(dir, sig, TEXT));
            assertEquals(pki.ee, new StreamSigner().verifyExplicit(new ByteArrayInputStream(sig), in()));
        }
    }

    @Test
    void verifyAttached() throws Exception {
        Signer signer = new Signer();
        SignedDocument doc = signer.signImplicit(TEXT, pki.eeKeys.getPrivate(), pki.chain());
        assertArrayEquals(TEXT, toBytes(doc.asDocument()));
        assertArrayEquals(pki.chain(), doc.getSignersCerts());
        assertEquals(1, doc.getSignerInfos().length);
        assertEquals(pki.ee.getSerialNumber(), doc.getSignerInfos()[0].getIssuerAndSerialNumber().getSerialNumber());
        assertArrayEquals(pki.chain(), doc.getSignerCertChain(0));
        // There is only one signer, so index 1 is out of range and throws CryptoServerException.
        assertThrows(CryptoServerException.class, () -> doc.getSignerCertChain(1));

        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // verify returns the signer's certificate and copies the embedded content into the given
        // stream.
        assertEquals(pki.ee, new StreamSigner().verify(doc.getInputStream(), content));
        assertArrayEquals(TEXT, content.toByteArray());

        byte[] bad = toBytes(doc);
        // indexOf finds where the plain content starts inside the DER; flipping the low bit of its
        // fourth byte breaks the signature but leaves the structure parseable.
        bad[indexOf(bad, TEXT) + 3] ^= 1;
        assertFalse(signer.verifyAll(new SignedDocument(bad)));
        // After a failed verifyAll the signer's certificate is listed as invalid and the valid
        // list is empty.
        assertArrayEquals(new X509Certificate[] {pki.ee}, signer.getInvalidSignerCertificates());
        assertEquals(0, signer.getValidSignerCertificates().length);
        // A bad signature makes StreamSigner.verify return null rather than throw; here null is
        // passed as the output stream.
        assertNull(new StreamSigner().verify(new ByteArrayInputStream(bad), null));
    }

    @Test
    void verifyDetached() throws Exception {
        byte[] sig = new Signer().signExplicit(in(), pki.eeKeys.getPrivate(), pki.chain());
        assertEquals(pki.ee, new StreamSigner().verifyExplicit(new ByteArrayInputStream(sig), in()));
        // Content that differs from what was signed gives null rather than an exception.
        assertNull(new StreamSigner().verifyExplicit(new ByteArrayInputStream(sig), new ByteArrayInputStream("other".getBytes())));
    }

    static byte[] toBytes(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeTo(out);
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] part) {
        // Tries each start i for which i + part.length <= data.length; a 3-byte part in 10 bytes
        // tries i = 0 to 7. No match throws AssertionError, so a failed search fails the test.
        for (int i = 0; i + part.length <= data.length; i++)
            if (java.util.Arrays.equals(data, i, i + part.length, part, 0, part.length))
                return i;
        throw new AssertionError("not found");
    }
}
