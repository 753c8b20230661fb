// Stand-in for the vendor class com.ibm.pkcs11.PKCS11Info: only the members this project calls.
package com.ibm.pkcs11;

/** Library facts (CK_INFO); versions are major << 8 | minor. */
public class PKCS11Info {
  private final String description, manufacturer;
  private final int cryptokiVersion, libraryVersion;

  public PKCS11Info(String description, String manufacturer, int cryptokiVersion, int libraryVersion) {
    this.description = description;
    this.manufacturer = manufacturer;
    this.cryptokiVersion = cryptokiVersion;
    this.libraryVersion = libraryVersion;
  }

  public String libraryDescription() { return description; }
  public String manufacturerID() { return manufacturer; }
  public int cryptokiVersion() { return cryptokiVersion; }
  public int libraryVersion() { return libraryVersion; }

  public String toString() {
    return description + ", " + manufacturer;
  }
}
