/*
 * Describes one PKCS#11 mechanism by its type code, a bitmask of capability flags, and a key size
 * range. Each is* method tests a single bit of the mask against one of the constants declared
 * here. toString hands the type to PKCS11Mechanism for a readable name.
 */
package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Mechanism;

public class SmartCardMechanism {

  private static final String classVersionText = "";
  private static final String classDateText = "";

  public static final int RSA_PKCS =1;
  public static final int RSA_PKCS_KEY_PAIR_GEN = 0x00000000;
  /**
   * These flag constants are bit masks tested against flags, while RSA_PKCS and
   * RSA_PKCS_KEY_PAIR_GEN are values of type.
   */
  public static final int GENERATE_KEY_PAIR = 0x00010000;
  public static final int SIGN = 0x00000800;
  public static final int VERIFY = 0x00002000;
  public static final int ENCRYPT = 0x00000100;
  public static final int DECRYPT = 0x00000200;

  int type;
  int flags;
  int minKeySize;
  int maxKeySize;

  public String getClassVersion() {

    return SmartCardMechanism.decryptString("");
  }

  public String getClassDate() {

    return SmartCardMechanism.decryptString("");
  }

  public SmartCardMechanism(int typeIn, int flagsIn, int minKeySizeIn, int maxKeySizeIn) {

    super();

    type = typeIn;
    flags = flagsIn;
    minKeySize = minKeySizeIn;
    maxKeySize = maxKeySizeIn;
  }

  /**
   * Returns the stored type as-is; nothing here throws despite the declared exception.
   */
  public int toInteger()

  throws PKCS11Exception {

    return type;
  }

  public String toString() {

    return PKCS11Mechanism.typeToString(type);
  }

  public boolean isGenerateKeyPair()

  throws PKCS11Exception {

    // For example, flags 0x2800 include 0x0800 and 0x2000, so isSign and isVerify are true, while
    // isGenerateKeyPair and isEncrypt are false.
    return (flags & GENERATE_KEY_PAIR) != 0x00000000;
  }

  public boolean isSign()

  throws PKCS11Exception {

    return (flags & SIGN) != 0x00000000;
  }

  public boolean isVerify()

  throws PKCS11Exception {

    return (flags & VERIFY) != 0x00000000;
  }

  public boolean isEncrypt()

  throws PKCS11Exception {

    return (flags & ENCRYPT) != 0x00000000;
  }

  public boolean isDecrypt()

  throws PKCS11Exception {

    return (flags & DECRYPT) != 0x00000000;
  }

  public int[] getKeySize()

  throws PKCS11Exception {

    // A new array is returned on each call, with the minimum at index 0 and the maximum at index
    // 1, so callers cannot change the stored sizes through it.
    int[] integers = new int[2];
    integers[0] = minKeySize;
    integers[1] = maxKeySize;

    return integers;
  }

  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    // Each char is XORed with one of five keys chosen by its index modulo 5.
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 4;
          break;
        case 1:
          chars[j] ^= 97;
          break;
        case 2:
          chars[j] ^= 59;
          break;
        case 3:
          chars[j] ^= 125;
          break;
        default:
          chars[j] ^= 70;
      }

    return new String(chars);
  }
}
