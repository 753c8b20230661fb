// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Object: only the members this project calls.
// A handle, through one session, on an object of the in-memory token (no device is used).
package com.ibm.pkcs11;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;

/** A token object: typed attributes (CKA_*) kept as given and converted when read. */
public class PKCS11Object {
  // CKO_* object classes
  public static final Integer DATA = 0, CERTIFICATE = 1, PUBLIC_KEY = 2, PRIVATE_KEY = 3, SECRET_KEY = 4;
  // CKC_* certificate types
  public static final Integer X_509 = 0;
  // CKK_* key types
  public static final Integer RSA = 0, DSA = 1, DH = 2, ECDSA = 3, MAYFLY = 4, KEA = 5, GENERIC_SECRET = 0x10,
      RC2 = 0x11, RC4 = 0x12, DES = 0x13, DES2 = 0x14, DES3 = 0x15, CAST3 = 0x17, CAST5 = 0x18, RC5 = 0x19,
      IDEA = 0x1A, SKIPJACK = 0x1B, BATON = 0x1C, JUNIPER = 0x1D, CDMF = 0x1E;

  final Map<Integer, Object> attributes;
  private final PKCS11Session session;

  PKCS11Object(PKCS11Session session, Map<Integer, Object> attributes) {
    this.session = session;
    this.attributes = attributes;
  }

  /** The session this handle was obtained through. */
  public PKCS11Session getSession() {
    return session;
  }

  /** A value as the token would hold it: bytes (integers unsigned big-endian, booleans one byte). */
  static byte[] bytes(Object v) {
    if (v == null || v instanceof byte[])
      return (byte[]) v;
    if (v instanceof String)
      return ((String) v).getBytes();
    if (v instanceof Boolean)
      return new byte[] {(byte) (((Boolean) v) ? 1 : 0)};
    byte[] b = (v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue())).toByteArray();
    return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
  }

  void check() throws PKCS11Exception {
    session.check();
    if (!session.slot.holds(attributes))
      throw new PKCS11Exception("CKR_OBJECT_HANDLE_INVALID");
  }

  private Object value(int type) throws PKCS11Exception {
    check();
    Object v = attributes.get(type);
    if (v == null)
      throw new PKCS11Exception("CKR_ATTRIBUTE_TYPE_INVALID: " + type);
    return v;
  }

  public int getIntAttributeValue(int type) throws PKCS11Exception {
    Object v = value(type);
    return v instanceof Number ? ((Number) v).intValue() : new BigInteger(1, bytes(v)).intValue();
  }

  public boolean getBoolAttributeValue(int type) throws PKCS11Exception {
    Object v = value(type);
    return v instanceof Boolean ? (Boolean) v : new BigInteger(1, bytes(v)).signum() != 0;
  }

  public String getStringAttributeValue(int type) throws PKCS11Exception {
    Object v = value(type);
    return v instanceof String ? (String) v : new String(bytes(v));
  }

  public byte[] getByteArrayAttributeValue(int type) throws PKCS11Exception {
    return bytes(value(type)).clone();
  }

  public BigInteger getBigIntegerAttributeValue(int type) throws PKCS11Exception {
    return new BigInteger(1, bytes(value(type)));
  }

  public void setAttributeValues(int[] types, Object[] values) throws PKCS11Exception {
    check();
    session.writable(attributes);
    if (Boolean.FALSE.equals(attributes.get(368)))   // CKA_MODIFIABLE
      throw new PKCS11Exception("CKR_ATTRIBUTE_READ_ONLY");
    attributes.putAll(PKCS11Session.template(types, values));
  }

  public void destroy() throws PKCS11Exception {
    check();
    session.writable(attributes);
    session.slot.objects.removeIf(o -> o == attributes);
  }
}
