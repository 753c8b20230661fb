/*
 * Bit flags for extended key usage outcomes. Each is a distinct power of two, so several can be
 * OR-ed into one int.
 */
package iaik.apps.trustmanager.certchain;

public class ExtKeyUsageStatus {

  public static final int EXTENSION_MISSING = 1;

  public static final int TLS_WEB_SERVER_AUTHENTICATION = 2;

  public static final int TLS_WEB_CLIENT_AUTHENTICATION = 4;

  public static final int CODE_SIGNING = 8;

  public static final int EMAIL_PROTECTION = 16;

  public static final int TIME_STAMPING = 32;

}
