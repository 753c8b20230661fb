// Stand-in for the vendor interface com.ibm.pkcs11.PKCS11Notifyable: only the members this project calls.
package com.ibm.pkcs11;

/** Receives token events for a session (the in-memory token raises none). */
public interface PKCS11Notifyable {
  void notify(PKCS11Session session, int event, Object application);
}
