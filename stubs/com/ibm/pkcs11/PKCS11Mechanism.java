// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Mechanism: only the members this project calls.
package com.ibm.pkcs11;

/** Names of the mechanisms (CKM_*) the in-memory token knows. */
public class PKCS11Mechanism {
  public static final int RSA_PKCS_KEY_PAIR_GEN = 0, RSA_PKCS = 1;

  public static String typeToString(int type) {
    switch (type) {
      case RSA_PKCS_KEY_PAIR_GEN: return "CKM_RSA_PKCS_KEY_PAIR_GEN";
      case RSA_PKCS: return "CKM_RSA_PKCS";
      default: return "CKM_0x" + Integer.toHexString(type);
    }
  }
}
