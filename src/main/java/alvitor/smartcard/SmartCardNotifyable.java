/*
 * Serves as an abstract base implementing PKCS11Notifyable with an empty notify that subclasses
 * may override. Its constructor is package-private, so only classes in alvitor.smartcard can
 * extend it. The version and date getters run this class's XOR routine rather than returning the
 * constant fields directly.
 */
package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Notifyable;
import com.ibm.pkcs11.PKCS11Session;

public abstract class SmartCardNotifyable
  implements PKCS11Notifyable {

  private static final String versionText = "";
  private static final String dateText = "";

  public String getClassVersion() {

    return SmartCardNotifyable.decryptString("");
  }

  public String getClassDate() {

    return SmartCardNotifyable.decryptString("");
  }

  /**
   * Package-private, which limits subclassing to this package.
   */
  SmartCardNotifyable() {

    super();
  }

  /**
   * By default, session events are received and discarded.
   */
  public void notify(PKCS11Session session, int event, Object application) {
  }

  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    // Index 9 uses 9 % 5 = 4, the default branch, so that char is XORed with 104.
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 31;
          break;
        case 1:
          chars[j] ^= 16;
          break;
        case 2:
          chars[j] ^= 111;
          break;
        case 3:
          chars[j] ^= 35;
          break;
        default:
          chars[j] ^= 104;
      }

    return new String(chars);
  }
}
