// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Slot: only the members this project calls.
// It stands in for a card reader slot: no device is used; the slot, its token, the token's PINs
// come from the properties file given to NativePKCS11, and the token's objects live in memory.
package com.ibm.pkcs11;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** A slot of the in-memory module and the token it may hold. */
public class PKCS11Slot {
  static final int CKU_SO = 0, CKU_USER = 1, NOBODY = -1;
  private static final int[] MECHANISMS = {PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN, PKCS11Mechanism.RSA_PKCS};

  private final Properties props;
  private final String prefix;
  final int id;
  final String description, manufacturer;
  final int firmwareVersion, hardwareVersion;
  final boolean tokenPresent;

  // token state
  String userPIN, soPIN;
  int login = NOBODY;
  final List<Map<Integer, Object>> objects = new ArrayList<>();
  final List<PKCS11Session> sessions = new ArrayList<>();

  /** Slot id of the module described by props (keys slot.&lt;id&gt;.*). */
  public PKCS11Slot(Properties props, int id) {
    this.props = props;
    this.id = id;
    this.prefix = "slot." + id + ".";
    description = p("description");
    manufacturer = p("manufacturer");
    firmwareVersion = version(p("firmwareVersion"));
    hardwareVersion = version(p("hardwareVersion"));
    tokenPresent = Boolean.parseBoolean(p("token"));
    userPIN = props.getProperty(prefix + "token.userPIN");
    soPIN = props.getProperty(prefix + "token.soPIN");
  }

  String p(String key) {
    return props.getProperty(prefix + key, "");
  }

  /** "major.minor" as major << 8 | minor. */
  public static int version(String v) {
    String[] parts = (v.isEmpty() ? "0" : v).split("\\.");
    return Integer.parseInt(parts[0].trim()) << 8 | (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
  }

  int total(boolean privateMemory) {
    String v = p(privateMemory ? "token.totalPrivateMemory" : "token.totalPublicMemory");
    return v.isEmpty() ? 0 : Integer.parseInt(v.trim());
  }

  /** Bytes the stored private (or public) objects take. */
  int used(boolean privateMemory) {
    int n = 0;
    for (Map<Integer, Object> o : objects)
      if (Boolean.TRUE.equals(o.get(2)) == privateMemory)
        for (Object v : o.values())
          n += PKCS11Object.bytes(v).length;
    return n;
  }

  private void token() throws PKCS11Exception {
    if (!tokenPresent)
      throw new PKCS11Exception("CKR_TOKEN_NOT_PRESENT");
  }

  public PKCS11SlotInfo getInfo() throws PKCS11Exception {
    return new PKCS11SlotInfo(this);
  }

  public PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
    token();
    return new PKCS11TokenInfo(this);
  }

  public int[] getMechanismList() throws PKCS11Exception {
    token();
    return MECHANISMS.clone();
  }

  public PKCS11MechanismInfo getMechanismInfo(int mechanism) throws PKCS11Exception {
    token();
    if (mechanism == PKCS11Mechanism.RSA_PKCS_KEY_PAIR_GEN)
      return new PKCS11MechanismInfo(512, 4096, 0x10000);               // CKF_GENERATE_KEY_PAIR
    if (mechanism == PKCS11Mechanism.RSA_PKCS)
      return new PKCS11MechanismInfo(512, 4096, 0x100 | 0x200 | 0x800 | 0x2000); // encrypt, decrypt, sign, verify
    throw new PKCS11Exception("CKR_MECHANISM_INVALID");
  }

  /** Opens a session; flags: 1 exclusive, 2 read/write, 4 serial. */
  public PKCS11Session openSession(int flags, Object application, PKCS11Notifyable notify) throws PKCS11Exception {
    token();
    PKCS11Session session = new PKCS11Session(this, flags);
    sessions.add(session);
    return session;
  }

  boolean holds(Map<Integer, Object> object) {
    for (Map<Integer, Object> o : objects)
      if (o == object)
        return true;
    return false;
  }
}
