// Stand-in for the vendor class iaik.pkcs.PKCSException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs;

public class PKCSException extends Exception {

  public PKCSException(String message) {
    super(message);
  }
}
