// Stand-in for the vendor class iaik.pkcs.pkcs12.KeyBag: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag extends Attributes {

  private final PrivateKey privateKey;

  public KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyID) {
    super(friendlyName, localKeyID);
    this.privateKey = privateKey;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }
}
