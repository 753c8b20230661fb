// Stand-in for the vendor class com.ibm.pkcs11.PKCS11SlotInfo: only the members this project calls.
package com.ibm.pkcs11;

/** Slot facts (CK_SLOT_INFO); versions are major << 8 | minor. */
public class PKCS11SlotInfo {
  private final PKCS11Slot slot;

  PKCS11SlotInfo(PKCS11Slot slot) {
    this.slot = slot;
  }

  public boolean tokenPresent() { return slot.tokenPresent; }
  public String description() { return slot.description; }
  public String manufacturer() { return slot.manufacturer; }
  public int firmwareVersion() { return slot.firmwareVersion; }
  public int hardwareVersion() { return slot.hardwareVersion; }

  public String toString() {
    return slot.description + ", " + slot.manufacturer + ", token " + (slot.tokenPresent ? "present" : "absent");
  }
}
