// Stand-in for the vendor class iaik.pkcs.PKCSParsingException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {

  public PKCSParsingException(String message) {
    super(message);
  }
}
