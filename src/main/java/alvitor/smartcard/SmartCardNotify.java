/*
 * Provides a concrete SmartCardNotifyable whose notify callback does nothing. It can be handed to
 * PKCS#11 code that needs a PKCS11Notifyable without reacting to events. The version and date
 * getters return the output of this class's own XOR routine.
 */
package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Session;

public class SmartCardNotify
  extends SmartCardNotifyable {

  private static final String versionText = "";
  private static final String dateText = "";

  public String getClassVersion() {

    return SmartCardNotify.decryptString2("");
  }

  public String getClassDate() {

    return SmartCardNotify.decryptString2("");
  }

  /**
   * The empty body ignores the session, event code and application object it receives.
   */
  public void notify(PKCS11Session session, int event, Object application) {
  }

  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString2(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    // Index 3 uses 3 % 5 = 3, so that char is XORed with 64.
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 85;
          break;
        case 1:
          chars[j] ^= 98;
          break;
        case 2:
          chars[j] ^= 2;
          break;
        case 3:
          chars[j] ^= 64;
          break;
        default:
          chars[j] ^= 70;
      }

    return new String(chars);
  }
}
