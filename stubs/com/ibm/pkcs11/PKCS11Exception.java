// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Exception: only the members this project calls.
package com.ibm.pkcs11;

/** A failed call on the in-memory token; the message names the PKCS#11 return value. */
public class PKCS11Exception extends Exception {
  public PKCS11Exception(String message) {
    super(message);
  }
}
