package iaik.apps.trustmanager.crl;

import iaik.asn1.structures.Name;
import iaik.x509.extensions.ReasonCode;

/**
 *  Helper class to store the data of a CRL distributionPoint.
 */
public class CRLDistributionPoint {

  /**
   * The LDAP-URL. This field is set to null if the CRL distributionPoint was not
   * specified as an directory address.
   */
  public String lDAP_URL = null;

  /**
   * The distinguished name. This field is set to null if the CRL distributionPoint
   * was not specified as an directory address.
   */
  public String dN = null;

  /**
   * The HTTP-URL. This field is set to null if the CRL distributionPoint was not
   * specified as an URI address.
   */
  public String hTTP_URL = null;

  /**
   * The crl issuer. This field is set to null if the CRL distributionPoint was not
   * containing any crl issuer.
   */
  public Name issuer = null;

  /**
   * CRLUtils.getCertificatesCRLDistributionPoint leaves this null, because it rejects distribution
   * points that carry reason flags.
   */
  public ReasonCode reasonFlags = null;

}
