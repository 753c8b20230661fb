/*
 * Defines a checked exception that carries one of the error codes declared here, from 0 to 12.
 * getMessage uses the code as an index into a 13-entry message table. When the code is past the
 * end of that table, or its entry is null, it returns a prefix followed by the number instead.
 */
package alvitor.smartcard;

public class SmartCardException
  extends Exception {

  public static final int OK = 0;
  public static final int CONFIGURATION_ERROR = 1;
  public static final int SESSION_ALREADY_OPEN = 2;
  public static final int CARD_NOT_INSERTED = 3;
  public static final int CERTIFICATE_ALREADY_EXIST = 4;
  public static final int KEY_NOT_EXIST = 5;
  public static final int KEY_DIFFERENT = 6;
  public static final int MEMORY_ERROR = 7;
  public static final int OBJ_NOT_EXIST = 8;
  public static final int OBJ_DUPLICATE = 9;
  public static final int NOT_IMPLEMENTED = 10;
  public static final int DECOMPRESSION_ERROR = 11;
  public static final int SESSION_NOT_OPENED = 12;

  private int errorNumber;
  /**
   * There is one entry per code constant, in code order, so a new constant needs a new entry at
   * the matching index.
   */
  private String[] messages = new String[] {decryptString(""),
      decryptString(""), decryptString(""),
      decryptString(""), decryptString(""),
      decryptString(""), decryptString(""),
      decryptString(""), decryptString(""),
      decryptString(""), decryptString(""),
      decryptString(""), decryptString("")};

  SmartCardException(int errorNumberIn) {

    super();

    errorNumber = errorNumberIn;
  }

  public String getMessage() {

    // For example, code 15 is at least 13, so the result is the prefix followed by 15.
    return errorNumber >= messages.length ? decryptString("") + errorNumber : messages[errorNumber] == null ? decryptString("") + errorNumber : messages[errorNumber];
  }

  public int getErrorNumber() {

    return errorNumber;
  }

  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    // The XOR key cycles every five chars; index 5 uses 5 % 5 = 0, which is key 34.
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 34;
          break;
        case 1:
          chars[j] ^= 76;
          break;
        case 2:
          chars[j] ^= 43;
          break;
        case 3:
          chars[j] ^= 109;
          break;
        default:
          chars[j] ^= 65;
      }

    return new String(chars);
  }
}
