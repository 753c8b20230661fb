// Stand-in for the vendor class iaik.utils.InternalErrorException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

/** An internal error (unchecked). */
public class InternalErrorException extends RuntimeException {

  public InternalErrorException() {
  }

  public InternalErrorException(String message) {
    super(message);
  }
}
