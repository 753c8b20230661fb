/*
 * Checks the alvitor.smartcard layer against an in-memory token configured by a properties file. A
 * SmartCardReader reads the file and hands out a SmartCard per slot. The card opens sessions, logs
 * in users and security officers, stores and finds key, certificate and data objects by alias, and
 * runs signing, verification, encryption, decryption and key generation on the token. Each test
 * copies the properties file into its own temporary directory and builds a new reader from the
 * copy, so objects and PIN changes never reach another test. Most tests first open a read-write
 * exclusive user session through openAsUser, and a card still open at the end is closed after each
 * test.
 */
package alvitor.smartcard;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import com.ibm.pkcs11.PKCS11Exception;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.function.Function;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** alvitor.smartcard on the in-memory token described by stubs/token.properties. */
class SmartCardTest {
  /**
   * Two aliases, plus the user PIN and the security-officer PIN of the token in the properties
   * file.
   */
  static final byte[] A = "alias-a".getBytes(), B = "alias-b".getBytes();
  static final String PIN = "1234", SO_PIN = "87654321";
  /**
   * The test PKI's end-entity key pair and certificate go under alias A, the CA's under alias B.
   */
  static KeyPair kpA, kpB;
  static X509Certificate certA, certB;

  @TempDir Path dir;
  SmartCardReader reader;
  SmartCard card;

  /** the end entity's and the CA's key and certificate of the test PKI */
  @BeforeAll
  static void keys() throws Exception {
    TestPki p = TestPki.pki();
    kpA = p.eeKeys;
    certA = p.ee;
    kpB = p.caKeys;
    certB = p.ca;
  }

  /** A fresh token for each test: the stand-in keeps one token set per properties file. */
  @BeforeEach
  void token() throws Exception {
    Path file = dir.resolve("token.properties");
    Files.copy(Paths.get("stubs/token.properties"), file);
    // The reader works on the copied file, so PIN changes and stored objects land in the copy
    // only.
    reader = new SmartCardReader(file.toString());
    // Slot 0 holds the only present card.
    card = reader.getSmartCard(0);
  }

  @AfterEach
  void close() throws Exception {
    // Closes only when open, since some tests close the card themselves or never open it.
    if (card.isOpened())
      card.close();
  }

  void openAsUser() throws Exception {
    // open(false, true) gives a read-write, exclusive session, as
    // sessionKindFollowsOpenFlagsAndState shows, and the user PIN then logs in.
    card.open(false, true);
    card.login(PIN);
  }

  void store(byte[] alias, KeyPair kp, X509Certificate cert) throws Exception {
    RSAPrivateCrtKey k = k(kp);
    // The card takes IAIK key classes, so the JDK CRT key is copied into an IAIK RSAPrivateKey
    // part by part; storing the private key, the public key and the certificate makes three
    // objects under the alias.
    card.saveRSAPrivateKey(new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
        k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()), alias);
    card.saveRSAPublicKey(new RSAPublicKey(k.getModulus(), k.getPublicExponent()), alias);
    card.saveX509Certificate(alias, cert);
  }

  static RSAPrivateCrtKey k(KeyPair kp) {
    // Assumes an RSA key with CRT parts; any other private key throws ClassCastException.
    return (RSAPrivateCrtKey) kp.getPrivate();
  }

  static int[] types(SmartCardMechanism[] m) throws Exception {
    // Maps each mechanism to its integer so arrays can be compared with assertArrayEquals.
    int[] t = new int[m.length];
    for (int i = 0; i < m.length; i++)
      t[i] = m[i].toInteger();
    return t;
  }

  @Test
  void findsReadersAndCards() throws Exception {
    // Two slots but one card: slot 0 is present, slot 1 is empty.
    assertEquals(2, reader.getSlots());
    assertEquals(1, reader.getCards());
    assertTrue(reader.getSmartCard(0).isPresent());
    assertFalse(reader.getSmartCard(1).isPresent());
  }

  // the mechanisms, sorted by what they do
  @Test
  void readsMechanisms() throws Exception {
    // Type 1 does the signing, verifying, encrypting and decrypting and type 0 only generates key
    // pairs, while getMechanism lists both.
    assertArrayEquals(new int[] {0, 1}, types(card.getMechanism()));
    assertArrayEquals(new int[] {1}, types(card.getSignMechanism()));
    assertArrayEquals(new int[] {1}, types(card.getVerifyMechanism()));
    assertArrayEquals(new int[] {1}, types(card.getEncryptMechanism()));
    assertArrayEquals(new int[] {1}, types(card.getDecryptMechanism()));
    assertArrayEquals(new int[] {0}, types(card.getGenerateKeyPairMechanism()));
  }

  @Test
  void opensSessionsAndManagesPins() throws Exception {
    assertFalse(card.isLogined());
    card.open(false, true);
    assertTrue(card.isOpened());
    assertEquals(SmartCard.RW_PUBLIC_SESSION, card.getState());
    // A wrong PIN throws PKCS11Exception and leaves the session logged out.
    assertThrows(PKCS11Exception.class, () -> card.login("0000"));
    assertFalse(card.isLogined());
    card.login(PIN);
    assertEquals(SmartCard.RW_USER_FUNCTIONS, card.getState());
    assertTrue(card.isLogined());
    card.changePIN(PIN, "4321");
    card.logout();
    // After changePIN the old PIN is refused and only the new one works.
    assertThrows(PKCS11Exception.class, () -> card.login(PIN));
    card.login("4321");
    card.logout();
    // The security officer sets a new user PIN with initPIN, which the following user login
    // accepts.
    card.loginSO(SO_PIN);
    assertEquals(SmartCard.RW_SO_FUNCTIONS, card.getState());
    card.initPIN("5555");
    card.logout();
    card.login("5555");
    card.close();
    assertFalse(card.isOpened());
  }

  // with two aliases on the card, each search gives only its own objects
  @Test
  void storesFindsRenamesAndDeletesObjects() throws Exception {
    openAsUser();
    store(A, kpA, certA);
    store(B, kpB, certB);
    card.saveData(A, "chain", new byte[] {1, 2, 3});
    card.saveData(B, "chain", new byte[] {4, 5});
    // Each store writes three objects and each saveData one more, so two aliases give 8;
    // getObjects(A) counts only 3, so the data object is not found under the alias.
    assertEquals(8, card.getObjects().length);
    assertEquals(3, card.getObjects(A).length);
    assertArrayEquals(A, card.getPrivateKeys(A)[0].getAlias());
    assertEquals(k(kpB).getModulus(), card.getPublicKey(B, 0).getModulusBigInteger());
    assertArrayEquals(certB.toByteArray(), card.getCertificate(B).getValue());
    assertArrayEquals(new byte[] {1, 2, 3}, card.getData(A, "chain").getValue());
    // The private key is found through the certificate, and its modulus matches B's key.
    SmartCardObject key = card.getPrivateKey(certB);
    assertEquals(SmartCardObject.PRIVATE_KEY.intValue(), key.getClassType());
    assertEquals(k(kpB).getModulus(), key.getModulusBigInteger());
    assertEquals(k(kpA).getModulus(), card.getPublicKey(certA).getModulusBigInteger());

    // Renaming moves B's three key and certificate objects; changeLabel then relabels both data
    // objects, hence 2.
    assertEquals(3, card.changeAlias(B, "alias-c".getBytes()));
    assertEquals(0, card.getObjects(B).length);
    assertEquals(2, card.changeLabel("chain", "key"));

    // Deleting the pair removes the private and the public key but leaves the certificate, which
    // is deleted next and counted as 1.
    card.deleteKeyPair("alias-c".getBytes(), 0);
    assertEquals(0, card.getPrivateKeys("alias-c".getBytes()).length);
    assertEquals(1, card.deleteCertificate("alias-c".getBytes()));
    assertNull(card.getCertificate("alias-c".getBytes()));
    // B's data object keeps its application B through the rename, so it is still found under B
    // with its new label.
    assertEquals(1, card.deleteData(B, "key"));
    // A's three objects go, leaving only A's data object, which the last unfiltered deletion
    // removes.
    assertEquals(3, card.deleteObjects(A));
    assertEquals(1, card.getObjects().length);
    assertEquals(1, card.deleteObjects());
  }

  @Test
  void generatesKeyPairOnTheCard() throws Exception {
    openAsUser();
    // The exponent bytes are big-endian: 0x01, 0x00, 0x01 is 65536 + 1 = 65537, which the public
    // key reports back; the array holds the public key first and the private key second.
    SmartCardObject[] pair = card.generateKeyPair("k".getBytes(), 0, 1024, new byte[] {1, 0, 1});
    assertEquals(SmartCardObject.PUBLIC_KEY.intValue(), pair[0].getClassType());
    assertEquals(SmartCardObject.PRIVATE_KEY.intValue(), pair[1].getClassType());
    assertEquals(1024, pair[1].getModulusBigInteger().bitLength());
    assertEquals(pair[0].getModulusBigInteger(), pair[1].getModulusBigInteger());
    assertEquals(BigInteger.valueOf(65537), pair[0].getPublicExponentBigInteger());
    assertArrayEquals("k".getBytes(), card.getPrivateKey("k".getBytes(), 0).getAlias());
  }

  @Test
  void signsVerifiesEncryptsAndDecryptsOnTheCard() throws Exception {
    openAsUser();
    store(A, kpA, certA);
    store(B, kpB, certB);
    // A 1024-bit key signs into 128 bytes, so the buffer is 128 long and sign reports 128; the
    // 20-byte digest is signed as it stands, which is why the JDK check uses NONEwithRSA.
    byte[] digest = new byte[20], sig = new byte[128];
    Arrays.fill(digest, (byte) 7);
    assertEquals(128, card.sign(card.getPrivateKey(A, 0), SmartCardMechanism.RSA_PKCS, digest, sig));
    Signature jdk = Signature.getInstance("NONEwithRSA");
    jdk.initVerify(kpA.getPublic());
    jdk.update(digest);
    assertTrue(jdk.verify(sig));
    assertTrue(card.verify(card.getPublicKey(A, 0), SmartCardMechanism.RSA_PKCS, digest, sig));
    // A's signature does not verify under B's key.
    assertFalse(card.verify(B, SmartCardMechanism.RSA_PKCS, digest, sig));

    byte[] sigB = new byte[128];
    // The alias overloads look the key up by alias themselves.
    card.sign(B, SmartCardMechanism.RSA_PKCS, digest, sigB);
    assertTrue(card.verify(B, SmartCardMechanism.RSA_PKCS, digest, sigB));

    byte[] secret = "secret".getBytes(), enc = new byte[128], dec = new byte[128];
    assertEquals(128, card.encrypt(B, SmartCardMechanism.RSA_PKCS, secret, enc));
    // decrypt returns the plaintext length, 6 for this text, so only the first n bytes of the
    // 128-byte buffer are compared.
    int n = card.decrypt(B, SmartCardMechanism.RSA_PKCS, enc, dec);
    assertArrayEquals(secret, Arrays.copyOf(dec, n));
  }

  @Test
  void compressesAndDecompressesData() throws Exception {
    // A pattern that repeats every 17 bytes compresses well: the 5000 bytes must shrink below 500.
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) (i % 17);
    byte[] packed = card.getDataCompressed(data);
    assertTrue(packed.length < data.length / 10);
    assertArrayEquals(data, card.getDataDecompressed(packed));
  }

  @Test
  void convertsObjects() throws Exception {
    openAsUser();
    store(A, kpA, certA);
    RSAPrivateCrtKey k = k(kpA);
    assertArrayEquals(certA.toByteArray(), card.getCertificate(A).toX509Certificate().toByteArray());
    // Only a certificate object converts to X509Certificate; a public-key object gives null.
    assertNull(card.getPublicKey(A, 0).toX509Certificate());
    RSAPublicKey pub = (RSAPublicKey) card.getPublicKey(A, 0).toRSAPublicKey();
    assertEquals(k.getModulus(), pub.getModulus());
    RSAPrivateKey priv = card.getPrivateKey(A, 0).toRSAPrivateKey();
    assertEquals(k.getPrivateExponent(), priv.getPrivateExponent());
    assertEquals(k.getPublicExponent(), priv.getPublicExponent());
    assertEquals(k.getCrtCoefficient(), priv.getCrtCoefficient());
    // toKeyPair joins a public-key object and a private-key object into one JDK key pair.
    KeyPair pair = card.toKeyPair(card.getPublicKey(A, 0), card.getPrivateKey(A, 0));
    assertEquals(k.getModulus(), ((RSAPublicKey) pair.getPublic()).getModulus());
    assertTrue(card.getPrivateKey(A, 0).isRSAPrivateKey());
    assertFalse(card.getPublicKey(A, 0).isRSAPrivateKey());
  }

  // the attribute each template value is saved under
  @Test
  void savedObjectsCarryTypedAttributes() throws Exception {
    openAsUser();
    store(A, kpA, certA);
    SmartCardObject pub = card.getPublicKey(A, 0), priv = card.getPrivateKey(A, 0), cert = card.getCertificate(A);
    assertEquals(SmartCardObject.RSA.intValue(), pub.getKeyType());
    assertEquals(1024, pub.getModulusBits());
    // Flags set on saving are read back as attributes: the public key verifies but does not sign,
    // and the private key decrypts and is marked sensitive and not extractable.
    assertTrue(pub.isToken() && !pub.isPrivate() && pub.isVerify() && !pub.isSign() && pub.isModifiable());
    assertTrue(priv.isPrivate() && priv.isDecrypt() && priv.isSensitive() && !priv.isExtractable());
    assertEquals(k(kpA).getPrimeP(), priv.getPrimeP());
    assertEquals(SmartCardObject.CERTIFICATE_X509.intValue(), cert.getCertificateType());
    assertArrayEquals(certA.getSerialNumber().toByteArray(), cert.getSerialNumber());
    // The subject attribute holds the bytes of the subject DN's string form.
    assertArrayEquals(certA.getSubjectDN().toString().getBytes(), cert.getSubject());
    SmartCardObject data = card.saveData(A, "label", new byte[] {9});
    // A data object records the alias as its application string and has no alias attribute, so
    // getAlias throws.
    assertEquals(new String(A), data.getApplication());
    assertEquals("label", data.getLabel());
    assertThrows(PKCS11Exception.class, data::getAlias);
  }

  // the last read-only state against the first read-write one; the exclusive flag both ways
  @Test
  void sessionKindFollowsOpenFlagsAndState() throws Exception {
    // The first flag selects a read-only session and the second an exclusive one.
    card.open(true, false);
    card.login(PIN);
    assertEquals(SmartCard.RO_USER_FUNCTIONS, card.getState());
    assertTrue(card.isReadOnlySession());
    assertFalse(card.isExclusiveSession());
    card.close();
    card.open(false, true);
    assertFalse(card.isReadOnlySession());
    assertTrue(card.isExclusiveSession());
  }

  @Test
  void versionPrintsHighThenLowByte() throws Exception {
    // High byte 0x0A is 10 and low byte 0x03 is 3, printed one after the other as "103".
    assertEquals("103", new SmartCardVersion(0x0A03).toString());
  }

  @Test
  void errorPathsGiveTheirCodes() throws Exception {
    // Runs an action, expects a SmartCardException and gives back its error number.
    Function<org.junit.jupiter.api.function.Executable, Integer> code =
        e -> assertThrows(SmartCardException.class, e).getErrorNumber();
    // Opening the empty slot 1 reports CARD_NOT_INSERTED; reading the state before any open
    // reports SESSION_NOT_OPENED.
    assertEquals(SmartCardException.CARD_NOT_INSERTED, code.apply(() -> reader.getSmartCard(1).open(false, false)));
    assertEquals(SmartCardException.SESSION_NOT_OPENED, code.apply(() -> card.getState()));
    openAsUser();
    store(A, kpA, certA);
    // saveX509CertificateKey needs a stored key matching the certificate: the CA certificate has
    // no key on the card, but A's certificate matches A's stored key, even when filed under B.
    assertEquals(SmartCardException.KEY_NOT_EXIST, code.apply(() -> card.saveX509CertificateKey(B, certB)));
    assertNotNull(card.saveX509CertificateKey(B, certA));
    assertEquals(SmartCardException.OBJ_NOT_EXIST, code.apply(() -> card.encrypt((SmartCardObject) null, 1, A, A)));
    // Storing B's key pair and certificate under A again leaves two private keys and two
    // certificates under A, so the single lookups report OBJ_DUPLICATE.
    store(A, kpB, certB);
    assertEquals(SmartCardException.OBJ_DUPLICATE, code.apply(() -> card.getPrivateKey(A, 0)));
    assertEquals(SmartCardException.OBJ_DUPLICATE, code.apply(() -> card.getCertificate(A)));
    assertEquals(SmartCardException.KEY_NOT_EXIST, code.apply(() -> card.getPublicKey(A, 0)));
  }
}
