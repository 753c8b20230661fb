// Stand-in for the vendor class com.ibm.pkcs11.PKCS11MechanismInfo: only the members this project calls.
package com.ibm.pkcs11;

/** Mechanism facts (CK_MECHANISM_INFO): key sizes in bits and CKF_* flags. */
public class PKCS11MechanismInfo {
  private final int minKeySize, maxKeySize, flags;

  PKCS11MechanismInfo(int minKeySize, int maxKeySize, int flags) {
    this.minKeySize = minKeySize;
    this.maxKeySize = maxKeySize;
    this.flags = flags;
  }

  public int minKeySize() { return minKeySize; }
  public int maxKeySize() { return maxKeySize; }
  public int flags() { return flags; }
}
