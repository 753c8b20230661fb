package iaik.apps.trustmanager.crl;

/**
 *  Thrown to indicate that there is a problem handling CRLs.
 */
public class CRLException extends Exception {

  /**
   *  Constructs a CRLException with no detailed message.
   */
  public CRLException () {
    super();
  }

  /**
   *  Constructs a CRLException with the specified detailed message.
   *
   *  @param  msg  The detailed message.
   */
  public CRLException (String msg) {
    super(msg);
  }

}
