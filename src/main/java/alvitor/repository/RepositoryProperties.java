/*
 * Holds repository settings on top of java.util.Properties. The no-argument constructor installs a
 * defaults table parsed from embedded text. The file constructor loads a file with no defaults.
 * Typed getters turn stored strings into booleans and ints. The embedded strings pass through
 * decodeText when the class initialises, so defaultsText and trueValues are ready before any
 * constructor or getter runs.
 */
package alvitor.repository;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Properties;

public class RepositoryProperties extends Properties implements RepositoryConstants {
  public final static String ENCRYPTION_ALIAS_P = "";
  public final static String PENDING_ENCRYPTION_ALIAS_P = "";
  public final static String SIGNATURE_ALIAS_P = "";
  public final static String PENDING_SIGNATURE_ALIAS_P = "";
  public final static String CA_ALIAS_P = "";
  public final static String SIGNATURE_KEY_TYPE_P = "";
  public final static String SIGNATURE_KEY_LENGTH_P = "";
  public final static String ENCRYPTION_KEY_TYPE_P = "";
  public final static String ENCRYPTION_KEY_LENGTH_P = "";
  public final static String SMARTCARD_DLL_P = "";
  
  public final static String USAGE_SIGN_P = "";
  public final static String USAGE_SIGN_CHECKALL_P = "";
  
  public final static String USAGE_ENCIPHER_P = "";
  public final static String USAGE_ENCIPHER_CHECKALL_P = "";
  
  public final static String USAGE_CA_P = "";
  public final static String USAGE_CA_CHECKALL_P = "";
  
  private static String defaultsText = decodeText(
"");
  
  /**
   * Recognised boolean spellings, read in pairs: an entry at an even index counts as true and the
   * next odd entry as false, which getBooleanProperty relies on.
   */
  private static String[] trueValues = {
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText(""),
    decodeText("")
  };

  /**
   * Any parse failure is swallowed and yields an empty table, so the no-argument constructor never
   * fails on the embedded defaults.
   */
  private static Properties loadDefaults() {
    Properties p = new Properties();
    try {
      p.load(new ByteArrayInputStream(defaultsText.getBytes()));
    } catch (Exception e) {
      // malformed defaults are ignored
    }

    return p;
  }

  public RepositoryProperties() {
    super(loadDefaults());
  }
  
  /**
   * This form has no defaults table. A missing or unreadable file, or any load error, becomes a
   * RepositoryException.
   */
  public RepositoryProperties(String fileName) throws RepositoryException {
    try (FileInputStream in = new FileInputStream(fileName)) {
      load(in);
    } catch (Exception e) {
      throw new RepositoryException(decodeText(""));
    }
  }

  public boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    }

    boolean check = false;
    boolean result = false;
    // Stops at the first case-insensitive match. A match at index 4 gives true, one at index 5
    // gives false, and no match returns defaultValue.
    for (int i = 0; (!check) && (i < trueValues.length); i++) {
      check |= value.equalsIgnoreCase(trueValues[i]);

      if (check) {
        result = (i % 2 == 0);
      }
    }

    return (check ? result : defaultValue);
  }

  public int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null || value.length() == 0) {
      return defaultValue;
    }

    // Non-numeric text makes Integer.parseInt throw NumberFormatException instead of falling back
    // to defaultValue.
    return Integer.parseInt(value);
  }
  
  /**
   * XORs each character with one of five constants chosen by its index modulo 5; index 7, for
   * example, uses 0x6a.
   */
  private static String decodeText(String text) {
    char [] table=text.toCharArray();
    for(int i = 0; i < table.length; i++)
      table[i]^=
        i%5 == 0 ? 0x50 :
        i%5 == 1 ? 0x3a :
        i%5 == 2 ? 0x6a :
        i%5 == 3 ? 0x38 :
                   0x55;

    return new String(table);
  }
}
