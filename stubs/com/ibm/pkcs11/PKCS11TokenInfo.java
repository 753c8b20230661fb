// Stand-in for the vendor class com.ibm.pkcs11.PKCS11TokenInfo: only the members this project calls.
package com.ibm.pkcs11;

/** Token facts (CK_TOKEN_INFO); free memory is the total less what the stored objects take. */
public class PKCS11TokenInfo {
  private final PKCS11Slot slot;

  PKCS11TokenInfo(PKCS11Slot slot) {
    this.slot = slot;
  }

  public String manufacturer() { return slot.p("token.manufacturer"); }
  public String model() { return slot.p("token.model"); }
  public String serialNumber() { return slot.p("token.serialNumber"); }
  public int firmwareVersion() { return PKCS11Slot.version(slot.p("token.firmwareVersion")); }
  public int hardwareVersion() { return PKCS11Slot.version(slot.p("token.hardwareVersion")); }
  public int totalPrivateMemory() { return slot.total(true); }
  public int totalPublicMemory() { return slot.total(false); }
  public int freePrivateMemory() { return slot.total(true) - slot.used(true); }
  public int freePublicMemory() { return slot.total(false) - slot.used(false); }
}
