/*
 * Three distinct codes telling whether a stored CRL exists and is still current.
 */
package iaik.apps.trustmanager.crl;

public class CRLStatus {

  public static final int VALID_CRL_AVAILABLE = 0;

  public static final int NO_CRL_AVAILABLE = 1;

  public static final int CRL_AVAILABLE_BUT_EXPIRED = 2;

}
