// Stand-in for the vendor class iaik.utils.CryptoUtils: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

/** Byte array helpers. */
public class CryptoUtils {

  /** Whether both blocks hold the same bytes. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }
}
