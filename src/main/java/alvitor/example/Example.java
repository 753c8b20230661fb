/*
 * Builds a two-level RSA PKI in memory, then sends one byte array through a signing round trip and
 * an encryption round trip, printing each stage. The user key pair does both jobs. Its private key
 * signs and later decrypts. The user certificate, issued with the CA's private key, carries the
 * public key used for encryption. Documents are turned back into bytes through read.
 */
package alvitor.example;

import alvitor.crypto.server.Document;
import alvitor.crypto.server.EncryptedDocument;
import alvitor.crypto.server.Encrypter;
import alvitor.crypto.server.SignedDocument;
import alvitor.crypto.server.Signer;
import alvitor.util.Util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * The README example: makes a CA and a user certificate, signs a text and verifies it,
 * encrypts it for the user and decrypts it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair caKeys = gen.generateKeyPair();
        KeyPair userKeys = gen.generateKeyPair();
        X509Certificate[] caChain = Util.newCertificateChain(caKeys, name("Example CA"));
        // The user chain is signed with the CA's private key and carries the CA chain with it;
        // element 0 is the user's own certificate, which the printouts and the encryption use.
        X509Certificate[] userChain = Util.newCertificateChain(userKeys.getPublic(), name("Example User"),
                caKeys.getPrivate(), caChain);
        System.out.println("CA certificate:   " + caChain[0].getSubjectDN());
        System.out.println("User certificate: " + userChain[0].getSubjectDN() + ", issued by " + userChain[0].getIssuerDN());

        byte[] text = "Hello from the example.".getBytes(StandardCharsets.UTF_8);
        Signer signer = new Signer();
        SignedDocument signed = signer.signImplicit(text, userKeys.getPrivate(), userChain);
        System.out.println("Signed:           " + signed.getContentLenght() + " bytes of PKCS#7 SignedData");
        // String concatenation is evaluated left to right, so verifyAll runs before the signer
        // certificates are read; indexing [0] needs at least one valid signer.
        System.out.println("Signature valid:  " + signer.verifyAll(signed) + ", signed by "
                + signer.getValidSignerCertificates()[0].getSubjectDN());
        System.out.println("Signed text:      " + new String(read(signed.asDocument()), StandardCharsets.UTF_8));

        Encrypter encrypter = new Encrypter();
        // Encrypting to userChain[0] pairs this document with userKeys' private key, which the
        // decrypt call below uses.
        EncryptedDocument encrypted = encrypter.encrypt(text, userChain[0]);
        System.out.println("Encrypted:        " + encrypted.getContentLenght() + " bytes of PKCS#7 EnvelopedData");
        byte[] decrypted = encrypter.decrypt(read(encrypted), userKeys.getPrivate());
        System.out.println("Decrypted text:   " + new String(decrypted, StandardCharsets.UTF_8));
    }

    private static Name name(String commonName) {
        Name name = new Name();
        name.addRDN(ObjectID.commonName, commonName);
        return name;
    }

    /**
     * Buffers the whole document stream in memory; used for both the signed view and the encrypted
     * document.
     */
    private static byte[] read(Document doc) throws IOException {
        return doc.getInputStream().readAllBytes();
    }
}
