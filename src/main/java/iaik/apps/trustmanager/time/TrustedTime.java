package iaik.apps.trustmanager.time;

import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * The class <code>iaik.apps.trustmanager.time.TrustedTime</code> supplies the current time. First you have
 * to call the <code>init()</code> method. Afterwards the current time can be obtained by calling the
 * <code>getCurrentTime()</code> method.
 */
public class TrustedTime {

  private static boolean DEBUG = false;

  /**
   * Set by init() and never reset. getCurrentTime() throws until init() has been called once.
   */
  private static boolean initialized = false;

  private static X509Certificate cert = null;

  
  /**
   * Initializes the TrustedTime System.
   *
   * @param url url of the time server; currently not used.
   * @param trustedCert certificate of the signer; currently not used.
   */
  public static void init (String url, X509Certificate trustedCert) {
    // no code needed at the moment
    
    initialized = true;
    
    // debug output
    if (DEBUG)
      System.out.println("iaik.apps.trustmanager.time.TrustedTime has now been initialized. ");
  }

  
  /**
   * Returns the Current Time.
   * 
   * @return the current time.
   */
  public static Date getCurrentTime () {
    // The init-before-use rule holds even though the value returned is the local system clock.
    if ( ! initialized ) {
      throw new InternalErrorException("TrustedTime is not initialized. ");
    }
    
    // no code needed at the moment

    return new Date();
  }


}
