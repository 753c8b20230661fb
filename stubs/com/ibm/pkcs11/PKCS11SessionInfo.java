// Stand-in for the vendor class com.ibm.pkcs11.PKCS11SessionInfo: only the members this project calls.
package com.ibm.pkcs11;

/** Session facts (CK_SESSION_INFO): state CKS 0-4, open flags, device error. */
public class PKCS11SessionInfo {
  private final int slotID, state, flags;

  PKCS11SessionInfo(int slotID, int state, int flags) {
    this.slotID = slotID;
    this.state = state;
    this.flags = flags;
  }

  public int state() { return state; }
  public int flags() { return flags; }
  public int deviceError() { return 0; }

  public String toString() {
    return "slot " + slotID + ", state " + state + ", flags 0x" + Integer.toHexString(flags);
  }
}
