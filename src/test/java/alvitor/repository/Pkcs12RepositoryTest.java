/*
 * Exercises Pkcs12Repository on files in a per-test temp directory, with the single TestPki
 * hierarchy built once. A repository is created with openNew and a password, filled with
 * storePrivateKey, and reopened from the same path with open. The tests cover configuration,
 * password changes, lookups by alias, by issuer and serial and by public key, purpose checks
 * against the configured key usage, pending key pairs, PKCS#12 import and export checked by
 * openssl, and single-case regressions. Each helper call builds a new object on a path, so state
 * passes between objects only through the file.
 */
package alvitor.repository;

import static alvitor.TestPki.DS;
import static alvitor.TestPki.KE;
import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pkcs12RepositoryTest {

    static TestPki pki;
    /**
     * Aliases are byte arrays and come back as byte arrays, so they are compared by content.
     */
    static final byte[] ALIAS = "me".getBytes();

    @TempDir
    Path dir;

    @BeforeAll
    static void keys() throws Exception {
        pki = TestPki.pki();
    }

    private Pkcs12Repository repository(String name) throws Exception {
        // Only builds the object on the path; open or openNew must follow before any key
        // operation.
        return new Pkcs12Repository(TestPki.props(), dir.resolve(name).toString());
    }

    private Pkcs12Repository withKey(String name) throws Exception {
        Pkcs12Repository rep = repository(name);
        rep.openNew("pw");
        // The chain is stored CA first, yet getX509CertificateChain returns it end-entity first,
        // as storesAndReadsByAlias shows.
        rep.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ca, pki.ee});
        return rep;
    }

    @Test
    void configuresFromAPropertiesFileAndRejectsAMissingSetting() throws Exception {
        Path file = dir.resolve("repository.properties");
        // A single line with nothing before '='; the assertions below show the aliases then read
        // as TestPki.VALUE.
        Files.writeString(file, "=" + TestPki.VALUE + "\n");
        RepositoryProperties props = new RepositoryProperties(file.toString());
        assertEquals(10100, props.getIntProperty(RepositoryProperties.SIGNATURE_KEY_LENGTH_P, 0));
        assertFalse(props.getBooleanProperty(RepositoryProperties.USAGE_SIGN_CHECKALL_P, false));
        Repository rep = new Pkcs12Repository(props, dir.resolve("a.p12").toString());
        assertEquals(TestPki.VALUE, rep.SIGNATURE_ALIAS);
        assertEquals(TestPki.VALUE, rep.PENDING_ENCRYPTION_ALIAS);

        // With the file rewritten to hold only an unrelated key, building the repository fails; a
        // missing file fails already in RepositoryProperties.
        Files.writeString(file, "other=1\n");
        RepositoryProperties missing = new RepositoryProperties(file.toString());
        assertThrows(RepositoryException.class, () -> new Pkcs12Repository(missing, "b.p12"));
        assertThrows(RepositoryException.class, () -> new RepositoryProperties(dir.resolve("none").toString()));
    }

    @Test
    void oneFileRepositoryOpensWithItsPasswordOnly() throws Exception {
        // Creates and saves the file, then closes it, so the open below starts from disk.
        withKey("me.p12").close();

        Pkcs12Repository rep = repository("me.p12");
        // A wrong password throws RepositoryException, and the same object can still open with the
        // right one afterwards.
        assertThrows(RepositoryException.class, () -> rep.open("wrong"));
        rep.open("pw");
        assertEquals(pki.eeKeys.getPrivate(), rep.getPrivateKey(ALIAS));
        // The change is written to the file: a fresh repository opens it with the new password and
        // refuses the old one.
        rep.changePassword("pw", "new");

        Pkcs12Repository again = repository("me.p12");
        again.open("new");
        assertEquals(pki.ee, again.getX509Certificate(ALIAS));
        assertThrows(RepositoryException.class, () -> repository("me.p12").open("pw"));
        // openNew refuses a path whose file already exists.
        assertThrows(RepositoryException.class, () -> repository("me.p12").openNew("pw"));
    }

    @Test
    void storesAndReadsByAlias() throws Exception {
        Pkcs12Repository rep = withKey("me.p12");
        assertEquals(pki.eeKeys.getPrivate(), rep.getPrivateKey(ALIAS));
        assertEquals(pki.eeKeys.getPublic(), rep.getPublicKey(ALIAS));
        KeyPair kp = rep.getKeyPair(ALIAS);
        assertEquals(pki.eeKeys.getPrivate(), kp.getPrivate());
        assertEquals(pki.eeKeys.getPublic(), kp.getPublic());
        assertEquals(pki.ee, rep.getX509Certificate(ALIAS));
        // End-entity first, even though withKey stored the chain CA first.
        assertArrayEquals(new X509Certificate[] {pki.ee, pki.ca}, rep.getX509CertificateChain(ALIAS));
        List<Object> aliases = Collections.list(rep.aliases());
        assertEquals(1, aliases.size());
        assertArrayEquals(ALIAS, (byte[]) aliases.get(0));
        assertTrue(rep.containsAlias(ALIAS));
        assertTrue(rep.isKeyEntry(ALIAS));
        // An unknown alias is no key entry, and getPrivateKey gives null for it rather than
        // throwing.
        assertFalse(rep.isKeyEntry("other".getBytes()));
        assertNull(rep.getPrivateKey("other".getBytes()));

        rep.deletePrivateKey(ALIAS);
        assertFalse(rep.aliases().hasMoreElements());
        // Deleting the only key leaves no aliases and a zero-length file.
        assertEquals(0, Files.size(dir.resolve("me.p12")));
    }

    @Test
    void lookupsCheckThePurposeAgainstTheConfiguredKeyUsage() throws Exception {
        Pkcs12Repository rep = withKey("me.p12");
        Name issuer = (Name) pki.ee.getIssuerDN();
        BigInteger serial = pki.ee.getSerialNumber();
        assertArrayEquals(ALIAS, rep.findAlias(issuer, serial));
        // A serial that matches no stored certificate gives null.
        assertNull(rep.findAlias(issuer, BigInteger.TEN));
        assertArrayEquals(ALIAS, rep.findAlias(pki.ee.getPublicKey()));
        assertEquals(pki.eeKeys.getPrivate(), rep.getSignatureKey(ALIAS));
        assertEquals(pki.eeKeys.getPrivate(), rep.getDecryptionKey(issuer, serial));
        assertEquals(pki.eeKeys.getPrivate(), rep.getSignatureKey(issuer, serial));
        assertTrue(rep.isValidForEncryption(pki.ee.getKeyUsage()));
        // With TestPki.props, the CA certificate's key usage does not pass isValidCA.
        assertFalse(rep.isValidCA(pki.ca.getKeyUsage()));

        // digitalSignature alone misses the configured keyEncipherment
        X509Certificate dsOnly = TestPki.cert("CN=Test EE", pki.eeKeys.getPublic(), pki.ca, pki.caKeys.getPrivate(), DS, false, null);
        // Replaces the entry under the same alias with a chain that holds only the DS certificate.
        rep.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), new X509Certificate[] {dsOnly});
        assertFalse(rep.isValidForSignature(dsOnly.getKeyUsage()));
        // Purpose-checked lookups now give null, while the unchecked getPrivateKey by issuer and
        // serial still finds the key.
        assertNull(rep.getSignatureKey(ALIAS));
        assertNull(rep.getDecryptionKey((Name) dsOnly.getIssuerDN(), dsOnly.getSerialNumber()));
        assertEquals(pki.eeKeys.getPrivate(), rep.getPrivateKey((Name) dsOnly.getIssuerDN(), dsOnly.getSerialNumber()));
    }

    @Test
    void pendingKeyPairIsCertifiedUnderANewAlias() throws Exception {
        Pkcs12Repository rep = repository("me.p12");
        rep.openNew("pw");
        byte[] pending = "pending".getBytes();
        // The new key is stored under the pending alias with no certificate, so the certificate
        // and chain lookups below give null.
        KeyPair kp = rep.generateRSAKeyPair(pending, new byte[] {1, 0, 1}, 1024);
        assertEquals(kp.getPrivate(), rep.getPrivateKey(pending));
        assertNull(rep.getX509CertificateChain(pending));
        assertNull(rep.getX509Certificate(pending));

        X509Certificate cert = TestPki.cert("CN=Test EE", kp.getPublic(), pki.ca, pki.caKeys.getPrivate(), DS | KE, false, null);
        // Afterwards the pending alias is gone and the key sits under ALIAS with the given chain,
        // usable for signing.
        rep.updatePendingKeypair(ALIAS, new X509Certificate[] {cert, pki.ca});
        assertFalse(rep.containsAlias(pending));
        assertArrayEquals(new X509Certificate[] {cert, pki.ca}, rep.getX509CertificateChain(ALIAS));
        assertEquals(kp.getPrivate(), rep.getSignatureKey(ALIAS));
    }

    @Test
    void importsOpensslPkcs12AndExportsOneOpensslReads() throws Exception {
        Files.write(dir.resolve("ee.pem"), TestPki.pem("CERTIFICATE", pki.ee.getEncoded()));
        Files.write(dir.resolve("ca.pem"), TestPki.pem("CERTIFICATE", pki.ca.getEncoded()));
        Files.write(dir.resolve("ee.key"), TestPki.pem("PRIVATE KEY", pki.eeKeys.getPrivate().getEncoded()));
        // openssl builds the input PKCS#12 with password "in" from the PEM files written above.
        TestPki.openssl(dir, "pkcs12", "-export", "-in", "ee.pem", "-inkey", "ee.key", "-certfile", "ca.pem",
            "-passout", "pass:in", "-out", "in.p12");

        Pkcs12Repository rep = repository("me.p12");
        rep.openNew("pw");
        try (InputStream in = new FileInputStream(dir.resolve("in.p12").toFile())) {
            // The contents of in.p12 are stored under the new alias "a", using the file's
            // password.
            rep.importPKCS12(in, "in", "a".getBytes());
        }
        assertEquals(pki.eeKeys.getPrivate(), rep.getPrivateKey("a".getBytes()));
        assertArrayEquals(new X509Certificate[] {pki.ee, pki.ca}, rep.getX509CertificateChain("a".getBytes()));

        try (OutputStream out = new FileOutputStream(dir.resolve("out.p12").toFile())) {
            rep.exportPKCS12("a".getBytes(), out, "out");
        }
        String info = TestPki.openssl(dir, "pkcs12", "-info", "-in", "out.p12", "-passin", "pass:out", "-nodes");
        // The character a is byte 0x61, so the exported localKeyID is made of the alias bytes and
        // the friendlyName is the alias as text.
        assertTrue(info.contains("localKeyID: 61"), info);
        assertTrue(info.contains("friendlyName: a"), info);
        assertTrue(info.contains("subject=C = AT, O = Test, OU = Dev, CN = Alice Smith")
            && info.contains("subject=C = AT, O = Test, CN = Test CA"), info);
        // With -nodes the output includes the unencrypted key in PEM, so saving it lets openssl
        // compare its modulus with the original key's.
        Files.writeString(dir.resolve("out.pem"), info);
        assertEquals(TestPki.openssl(dir, "rsa", "-in", "ee.key", "-noout", "-modulus"),
            TestPki.openssl(dir, "rsa", "-in", "out.pem", "-noout", "-modulus"));
        // The wrong password "bad" for in.p12 is refused with RepositoryException.
        assertThrows(RepositoryException.class, () -> rep.importPKCS12(new FileInputStream(dir.resolve("in.p12").toFile()), "bad", ALIAS));
    }

    // fault: changePassword kept the old password for the next save
    @Test
    void storeAfterChangePasswordUsesTheNewPassword() throws Exception {
        Pkcs12Repository rep = withKey("me.p12");
        rep.changePassword("pw", "new");
        // This store saves the file again, and the reopen below succeeds only if the new password
        // was used.
        rep.storePrivateKey(ALIAS, pki.eeKeys.getPrivate(), new X509Certificate[] {pki.ee});
        Pkcs12Repository again = repository("me.p12");
        again.open("new");
        assertEquals(pki.eeKeys.getPrivate(), again.getPrivateKey(ALIAS));
    }

    // fault: storeCertificateChain compared a ByteArrayKey with a raw byte[]
    @Test
    void storeCertificateChainReplacesTheChainOfTheKey() throws Exception {
        Pkcs12Repository rep = withKey("me.p12");
        X509Certificate renewed = TestPki.cert("CN=Test EE", pki.eeKeys.getPublic(), pki.ca, pki.caKeys.getPrivate(), DS | KE, false, null);
        // Replaces the chain stored under an alias that has a key; an alias with no key is
        // refused.
        rep.storeCertificateChain(ALIAS, new X509Certificate[] {renewed, pki.ca});
        assertEquals(renewed, rep.getX509Certificate(ALIAS));
        assertThrows(RepositoryException.class, () -> rep.storeCertificateChain("other".getBytes(), new X509Certificate[] {renewed}));
    }

    // fault: the file and PKCS#12 repositories signed with MD5 with RSA
    @Test
    void signatureAlgorithmHashesWithSha256() throws Exception {
        Pkcs12Repository rep = withKey("me.p12");
        // Both the PKCS#12 and the file repository must give a signature that SHA256withRSA
        // verifies; the key always comes from rep.
        for (Repository r : new Repository[] {rep, new FileRepository(TestPki.props(), dir.resolve("me.ks").toString())}) {
            Signature signer = r.getSignatureAlgorithm().getSignatureInstance();
            signer.initSign(rep.getSignatureKey(ALIAS));
            signer.update(ALIAS);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(pki.eeKeys.getPublic());
            verifier.update(ALIAS);
            assertTrue(verifier.verify(signer.sign()));
        }
    }

    // fault: exporting a pending key (placeholder certificate, no chain) failed with a NullPointerException
    @Test
    void exportOfAPendingKeyIsRefused() throws Exception {
        Pkcs12Repository rep = repository("me.p12");
        rep.openNew("pw");
        // The generated key has no chain yet, so both export forms throw RepositoryException.
        rep.generateRSAKeyPair(ALIAS, new byte[] {1, 0, 1}, 1024);
        assertThrows(RepositoryException.class, () -> rep.exportPKCS12(ALIAS));
        assertThrows(RepositoryException.class, () -> rep.exportPKCS12(ALIAS, OutputStream.nullOutputStream(), "out"));
    }

    // fault: ByteArrayKey had no hashCode, so equal aliases were missed in a hash set
    @Test
    void equalAliasKeysHashAlike() {
        Set<ByteArrayKey> keys = new HashSet<>(List.of(new ByteArrayKey(ALIAS)));
        // The clone is a separate array with the same bytes, so contains succeeds only when equals
        // and hashCode both go by content.
        assertTrue(keys.contains(new ByteArrayKey(ALIAS.clone())));
    }
}
