// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Session: only the members this project calls.
// A session with the in-memory token (no device is used); the crypto runs in the JDK.
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;

/** Login, object search and creation, key-pair generation and RSA PKCS#1 operations. */
public class PKCS11Session {
  private static final int SIGN = 1, VERIFY = 2, ENCRYPT = 3, DECRYPT = 4;

  final PKCS11Slot slot;
  private final int flags;
  private boolean closed;
  private List<Map<Integer, Object>> found;
  private int operation;
  private PKCS11Object operationKey;

  PKCS11Session(PKCS11Slot slot, int flags) {
    this.slot = slot;
    this.flags = flags;
  }

  void check() throws PKCS11Exception {
    if (closed)
      throw new PKCS11Exception("CKR_SESSION_HANDLE_INVALID");
  }

  private boolean readWrite() {
    return (flags & 2) != 0;
  }

  /** CKS_RO_PUBLIC_SESSION 0 ... CKS_RW_SO_FUNCTIONS 4. */
  private int state() {
    if (slot.login == PKCS11Slot.CKU_SO)
      return 4;
    return (slot.login == PKCS11Slot.CKU_USER ? 1 : 0) + (readWrite() ? 2 : 0);
  }

  /** Private objects exist for this session only while the user is logged in. */
  private boolean visible(Map<Integer, Object> object) {
    return !Boolean.TRUE.equals(object.get(2)) || slot.login == PKCS11Slot.CKU_USER;
  }

  void writable(Map<Integer, Object> object) throws PKCS11Exception {
    if (!readWrite() && Boolean.TRUE.equals(object.get(1)))
      throw new PKCS11Exception("CKR_SESSION_READ_ONLY");
    if (!visible(object))
      throw new PKCS11Exception("CKR_USER_NOT_LOGGED_IN");
  }

  /** Pairs types[i] with values[i]; a null template is empty. */
  static Map<Integer, Object> template(int[] types, Object[] values) {
    Map<Integer, Object> t = new LinkedHashMap<>();
    for (int i = 0; types != null && i < types.length; i++)
      t.put(types[i], values[i]);
    return t;
  }

  public PKCS11SessionInfo getInfo() throws PKCS11Exception {
    check();
    return new PKCS11SessionInfo(slot.id, state(), flags);
  }

  public void close() throws PKCS11Exception {
    check();
    closed = true;
    slot.sessions.remove(this);
    if (slot.sessions.isEmpty())
      slot.login = PKCS11Slot.NOBODY;
  }

  public void login(boolean securityOfficer, String pin) throws PKCS11Exception {
    check();
    // PKCS#11 reports CKR_USER_ANOTHER_ALREADY_LOGGED_IN when the other user type holds the login;
    // this stub gives CKR_USER_ALREADY_LOGGED_IN in both cases.
    if (slot.login != PKCS11Slot.NOBODY)
      throw new PKCS11Exception("CKR_USER_ALREADY_LOGGED_IN");
    if (securityOfficer)
      for (PKCS11Session s : slot.sessions)
        if (!s.readWrite())
          throw new PKCS11Exception("CKR_SESSION_READ_ONLY_EXISTS");
    String expected = securityOfficer ? slot.soPIN : slot.userPIN;
    if (expected == null)
      throw new PKCS11Exception("CKR_USER_PIN_NOT_INITIALIZED");
    if (!expected.equals(pin))
      throw new PKCS11Exception("CKR_PIN_INCORRECT");
    slot.login = securityOfficer ? PKCS11Slot.CKU_SO : PKCS11Slot.CKU_USER;
  }

  public void logout() throws PKCS11Exception {
    check();
    if (slot.login == PKCS11Slot.NOBODY)
      throw new PKCS11Exception("CKR_USER_NOT_LOGGED_IN");
    slot.login = PKCS11Slot.NOBODY;
  }

  /** Changes the PIN of the logged-in SO, else the user PIN. */
  public void setPIN(String oldPin, String newPin) throws PKCS11Exception {
    check();
    if (!readWrite())
      throw new PKCS11Exception("CKR_SESSION_READ_ONLY");
    boolean so = slot.login == PKCS11Slot.CKU_SO;
    if (!oldPin.equals(so ? slot.soPIN : slot.userPIN))
      throw new PKCS11Exception("CKR_PIN_INCORRECT");
    if (so)
      slot.soPIN = newPin;
    else
      slot.userPIN = newPin;
  }

  /** The SO sets the user PIN. */
  public void initPIN(String pin) throws PKCS11Exception {
    check();
    if (state() != 4)
      throw new PKCS11Exception("CKR_USER_NOT_LOGGED_IN");
    slot.userPIN = pin;
  }

  /** Starts (or restarts) a search: AND of equal attributes; an empty template matches all. */
  public void findObjectsInit(int[] types, Object[] values) throws PKCS11Exception {
    check();
    Map<Integer, Object> t = template(types, values);
    found = new ArrayList<>();
    next:
    for (Map<Integer, Object> o : slot.objects) {
      if (!visible(o))
        continue;
      for (Map.Entry<Integer, Object> e : t.entrySet())
        if (!o.containsKey(e.getKey()) || !Arrays.equals(PKCS11Object.bytes(o.get(e.getKey())), PKCS11Object.bytes(e.getValue())))
          continue next;
      found.add(o);
    }
  }

  /** The next object found, or null. */
  public PKCS11Object findObject() throws PKCS11Exception {
    check();
    if (found == null)
      throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
    while (!found.isEmpty()) {
      Map<Integer, Object> o = found.remove(0);
      if (slot.holds(o))
        return new PKCS11Object(this, o);
    }
    return null;
  }

  public void findObjectsFinal() throws PKCS11Exception {
    check();
    found = null;
  }

  private PKCS11Object store(Map<Integer, Object> object) throws PKCS11Exception {
    if (!object.containsKey(0))
      throw new PKCS11Exception("CKR_TEMPLATE_INCOMPLETE");
    writable(object);
    slot.objects.add(object);
    return new PKCS11Object(this, object);
  }

  public PKCS11Object createObject(int[] types, Object[] values) throws PKCS11Exception {
    check();
    return store(template(types, values));
  }

  /** CKM_RSA_PKCS_KEY_PAIR_GEN: bits from CKA_MODULUS_BITS, exponent from CKA_PUBLIC_EXPONENT; gives {public, private}. */
  public PKCS11Object[] generateKeyPair(int mechanism, Object parameter, int[] publicTypes, Object[] publicValues,
      int[] privateTypes, Object[] privateValues) throws PKCS11Exception {
    check();
    if (mechanism != PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN)
      throw new PKCS11Exception("CKR_MECHANISM_INVALID");
    Map<Integer, Object> pub = template(publicTypes, publicValues), priv = template(privateTypes, privateValues);
    if (!pub.containsKey(289))
      throw new PKCS11Exception("CKR_TEMPLATE_INCOMPLETE");
    int bits = new BigInteger(1, PKCS11Object.bytes(pub.get(289))).intValue();
    PKCS11MechanismInfo info = slot.getMechanismInfo(mechanism);
    if (bits < info.minKeySize() || bits > info.maxKeySize())
      throw new PKCS11Exception("CKR_KEY_SIZE_RANGE");
    BigInteger e = pub.containsKey(290) ? new BigInteger(1, PKCS11Object.bytes(pub.get(290))) : RSAKeyGenParameterSpec.F4;
    KeyPair kp;
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(new RSAKeyGenParameterSpec(bits, e));
      kp = g.generateKeyPair();
    } catch (GeneralSecurityException x) {
      throw new PKCS11Exception("CKR_TEMPLATE_INCONSISTENT: " + x);
    }
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
    pub.put(0, PKCS11Object.PUBLIC_KEY);
    priv.put(0, PKCS11Object.PRIVATE_KEY);
    priv.putIfAbsent(2, Boolean.TRUE);
    pub.put(288, k.getModulus());
    pub.put(290, k.getPublicExponent());
    int[] types = {288, 290, 291, 292, 293, 294, 295, 296};   // CKA_MODULUS ... CKA_COEFFICIENT
    BigInteger[] values = {k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
        k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()};
    for (int i = 0; i < types.length; i++)
      priv.put(types[i], values[i]);
    for (Map<Integer, Object> o : List.of(pub, priv)) {
      o.put(256, PKCS11Object.RSA);
      o.put(355, Boolean.TRUE);   // CKA_LOCAL
      writable(o);
    }
    return new PKCS11Object[] {store(pub), store(priv)};
  }

  private void init(int op, int mechanism, PKCS11Object key, Integer keyClass) throws PKCS11Exception {
    check();
    if (mechanism != PKCS11Mechanism.RSA_PKCS)
      throw new PKCS11Exception("CKR_MECHANISM_INVALID");
    if (key == null || key.getSession().slot != slot)
      throw new PKCS11Exception("CKR_KEY_HANDLE_INVALID");
    if (key.getIntAttributeValue(0) != keyClass || key.getIntAttributeValue(256) != PKCS11Object.RSA)
      throw new PKCS11Exception("CKR_KEY_TYPE_INCONSISTENT");
    operation = op;
    operationKey = key;
  }

  /** The JDK key for the operation's key object, which ends the operation. */
  private Key key(int op) throws PKCS11Exception {
    check();
    if (operation != op)
      throw new PKCS11Exception("CKR_OPERATION_NOT_INITIALIZED");
    // The operation ends here, before the result is made. PKCS#11 keeps a sign or decrypt active
    // after CKR_BUFFER_TOO_SMALL so the caller can retry with a larger buffer; in this stub any
    // later sign, verify, encrypt or decrypt call first needs a new ...Init.
    operation = 0;
    BigInteger n = operationKey.getBigIntegerAttributeValue(288);
    try {
      KeyFactory f = KeyFactory.getInstance("RSA");
      if (op == SIGN || op == DECRYPT)
        return f.generatePrivate(new RSAPrivateKeySpec(n, operationKey.getBigIntegerAttributeValue(291)));
      return f.generatePublic(new RSAPublicKeySpec(n, operationKey.getBigIntegerAttributeValue(290)));
    } catch (GeneralSecurityException x) {
      throw new PKCS11Exception("CKR_KEY_FUNCTION_NOT_PERMITTED: " + x);
    }
  }

  private static int put(byte[] result, byte[] out, int outOff) throws PKCS11Exception {
    if (out.length - outOff < result.length)
      throw new PKCS11Exception("CKR_BUFFER_TOO_SMALL");
    System.arraycopy(result, 0, out, outOff, result.length);
    return result.length;
  }

  private int cipher(int op, byte[] in, int off, int len, byte[] out, int outOff) throws PKCS11Exception {
    Key k = key(op);
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(op == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
      return put(c.doFinal(in, off, len), out, outOff);
    } catch (GeneralSecurityException x) {
      throw new PKCS11Exception((op == ENCRYPT ? "CKR_DATA_LEN_RANGE: " : "CKR_ENCRYPTED_DATA_INVALID: ") + x);
    }
  }

  public void signInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
    init(SIGN, mechanism, key, PKCS11Object.PRIVATE_KEY);
  }

  /** CKM_RSA_PKCS: PKCS#1 type 1 block over the input, raised to the private exponent. */
  public int sign(byte[] in, int off, int len, byte[] out, int outOff) throws PKCS11Exception {
    Key k = key(SIGN);
    try {
      Signature s = Signature.getInstance("NONEwithRSA");
      s.initSign((java.security.PrivateKey) k);
      s.update(in, off, len);
      return put(s.sign(), out, outOff);
    } catch (GeneralSecurityException x) {
      throw new PKCS11Exception("CKR_DATA_LEN_RANGE: " + x);
    }
  }

  public void verifyInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
    init(VERIFY, mechanism, key, PKCS11Object.PUBLIC_KEY);
  }

  public boolean verify(byte[] in, int off, int len, byte[] signature, int sigOff, int sigLen) throws PKCS11Exception {
    Key k = key(VERIFY);
    try {
      Signature s = Signature.getInstance("NONEwithRSA");
      s.initVerify((java.security.PublicKey) k);
      s.update(in, off, len);
      return s.verify(signature, sigOff, sigLen);
    } catch (SignatureException x) {
      return false;
    } catch (GeneralSecurityException x) {
      throw new PKCS11Exception("CKR_KEY_FUNCTION_NOT_PERMITTED: " + x);
    }
  }

  public void encryptInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
    init(ENCRYPT, mechanism, key, PKCS11Object.PUBLIC_KEY);
  }

  public int encrypt(byte[] in, int off, int len, byte[] out, int outOff) throws PKCS11Exception {
    return cipher(ENCRYPT, in, off, len, out, outOff);
  }

  public void decryptInit(int mechanism, Object parameter, PKCS11Object key) throws PKCS11Exception {
    init(DECRYPT, mechanism, key, PKCS11Object.PRIVATE_KEY);
  }

  /** Gives the length of the plaintext. */
  public int decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws PKCS11Exception {
    return cipher(DECRYPT, in, off, len, out, outOff);
  }
}
