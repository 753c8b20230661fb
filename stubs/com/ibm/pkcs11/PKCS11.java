// Stand-in for the vendor class com.ibm.pkcs11.PKCS11: only the members this project calls.
package com.ibm.pkcs11;

/** A loaded PKCS#11 module: library facts and its slots. */
public abstract class PKCS11 {
  public abstract PKCS11Info getInfo() throws PKCS11Exception;

  /** All slots, or (tokenPresent) only those holding a token. */
  public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;
}
