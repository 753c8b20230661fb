// Stand-in for the vendor class iaik.security.smime.SMimeException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.smime;

public class SMimeException extends Exception {

  public SMimeException(String message) {
    super(message);
  }
}
