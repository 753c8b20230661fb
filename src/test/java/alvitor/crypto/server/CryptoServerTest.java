/*
 * Runs CryptoServer against the shared test PKI, whose end entity has exactly digitalSignature and
 * keyEncipherment. It covers key-usage checks in two modes, ordering of a three-certificate chain,
 * and the union of certificate arrays.
 */
package alvitor.crypto.server;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.junit.jupiter.api.Test;

/** Key-usage checks, chain arrangement and certificate unions. */
class CryptoServerTest {

    static final boolean T = true, F = false;

    @Test
    void certificateChecks() throws Exception {
        TestPki pki = TestPki.pki();
        CryptoServer cs = new CryptoServer();
        X509Certificate ee = pki.ee;
        // The array index follows the key-usage bit: 0 is digitalSignature, 2 is keyEncipherment
        // and 3 is dataEncipherment. PARTIAL passes when every requested bit is set, so bit 0
        // passes and bits 0 and 3 fail. ALL passes only when the sets match, so bits 0 and 2 pass
        // and bit 0 alone fails.
        assertTrue(cs.controlKeyUsage(ee, new boolean[] {T, F, F, F, F, F, F, F, F}, CryptoServer.CHECK_PARTIAL));
        assertFalse(cs.controlKeyUsage(ee, new boolean[] {T, F, F, T, F, F, F, F, F}, CryptoServer.CHECK_PARTIAL));
        assertTrue(cs.controlKeyUsage(ee, new boolean[] {T, F, T, F, F, F, F, F, F}, CryptoServer.CHECK_ALL));
        assertFalse(cs.controlKeyUsage(ee, new boolean[] {T, F, F, F, F, F, F, F, F}, CryptoServer.CHECK_ALL));
        // A mode value outside the defined check modes throws instead of returning false.
        assertThrows(CryptoServerException.class, () -> cs.controlKeyUsage(ee, new boolean[9], 7));

        KeyPair subKeys = TestPki.rsa();
        X509Certificate sub = TestPki.cert("CN=Checks Sub CA", subKeys.getPublic(), pki.ca, pki.caKeys.getPrivate(), 0, true, null);
        X509Certificate leaf = TestPki.cert("CN=Leaf", TestPki.rsa().getPublic(), sub, subKeys.getPrivate(), 0, false, null);
        X509Certificate[] mixed = {sub, pki.ca, leaf};
        assertArrayEquals(new X509Certificate[] {leaf, sub, pki.ca}, CryptoServer.arrangeCertChain(mixed, false));
        assertArrayEquals(new X509Certificate[] {pki.ca, sub, leaf}, CryptoServer.arrangeCertChain(mixed, true));
        // Without sub, the leaf cannot be linked to the root, so the result is null.
        assertNull(CryptoServer.arrangeCertChain(new X509Certificate[] {leaf, pki.ca}, false));

        // The order follows the first array, then the new certificates of the second; the
        // duplicates ca and ee appear once.
        assertArrayEquals(new X509Certificate[] {ee, pki.ca, sub}, cs.certsUnion(new X509Certificate[] {ee, pki.ca},
            new X509Certificate[] {pki.ca, sub, ee}));
        assertArrayEquals(new X509Certificate[] {sub}, cs.certsUnion(null, new X509Certificate[] {sub}));
    }
}
