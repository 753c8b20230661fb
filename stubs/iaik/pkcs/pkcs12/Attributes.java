// Stand-in for the vendor class iaik.pkcs.pkcs12.Attributes: only the members this project calls, over Bouncy Castle and the JDK.
// The PKCS#12 bag attributes friendlyName and localKeyID, kept as given (null = absent).
package iaik.pkcs.pkcs12;

public abstract class Attributes {

  final String friendlyName;
  final byte[] localKeyID;

  Attributes(String friendlyName, byte[] localKeyID) {
    this.friendlyName = friendlyName;
    this.localKeyID = localKeyID;
  }

  public byte[] getLocalKeyID() {
    return localKeyID;
  }
}
