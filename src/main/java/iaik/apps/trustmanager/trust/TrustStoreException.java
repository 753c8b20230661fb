package iaik.apps.trustmanager.trust;

/**
 * Checked exception for trust store errors, with an optional message.
 */
public class TrustStoreException extends Exception 
{

  /**
   * Default constructor.
   */
  public TrustStoreException ()
  {
    super();
  }

  
  /**
   * Constructor with error message
   */
  public TrustStoreException (String msg)
  {
    super(msg);
  }
}
