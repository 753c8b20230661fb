package alvitor.https;

/**
 *
 * Provides the list of customer and RA
 * service actions used in the requests.
 *
 * @see     Response
 * @see     HttpsException
 * @see     TrustCACertificate
 * @see     SendClientCertificate
 */
public class SH {
  private String customerRequest  = decode(
    "");
  private String customerDownload = decode(
    "");
  private String customerStatus   = decode(
    "");
  private String customerValidity = decode(
    "");
  private String customerCRL      = decode(
    "");
  private String customerRenew    = decode(
    "");
  private String raDisplayCert    = decode(
    "");
  private String raApprove        = decode(
    "");
  private String raCertDownload   = decode(
    "");
  private String raCertRequest    = decode(
    "");
  private String raRevoke         = decode(
    "");
  private String preApprovalRequest = decode(
    "");


  public String getVersion() {
    return decode("");
  }


  public String getData() {
    return decode("");
  }


  /**
  * Set the variable <I>CUSTOMER_REQUEST</I>.
  * @param customerRequest String Value for CUSTOMER_REQUEST.
  */
  public void setCustomerRequest(String customerRequest) {
    this.customerRequest = customerRequest;
  }


  /**
  * Set the variable <I>CUSTOMER_DOWNLOAD</I>.
  * @param customerDownload String Value of CUSTOMER_DOWNLOAD.
  */
  public void setCustomerDownload(String customerDownload) {
    this.customerDownload = customerDownload;
  }


  /**
  * Set the variable <I>CUSTOMER_STATUS</I>.
  * @param customerStatus String Value for CUSTOMER_STATUS.
  */
  public void setCustomerStatus(String customerStatus) {
    this.customerStatus = customerStatus;
  }


  /**
  * Set the variable <I>CUSTOMER_VALIDITY</I>.
  * @param customerValidity String Value for CUSTOMER_VALIDITY.
  */
  public void setCustomerValidity(String customerValidity) {
    this.customerValidity = customerValidity;
  }


  /**
  * Set the variable <I>CUSTOMER_CRL</I>.
  * @param customerCRL String Value for CUSTOMER_CRL.
  */
  public void setCustomerCRL(String customerCRL) {
    this.customerCRL = customerCRL;
  }


  /**
  * Set the variable <I>CUSTOMER_RENEW</I>.
  * @param customerRenew String Value for CUSTOMER_RENEW.
  */
  public void setCustomerRenew(String customerRenew) {
    this.customerRenew = customerRenew;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_CERT</I>.
  * @param raCertDownload String Value for CUSTOMER_SERVICE_RA_CERT.
  */
  public void setRACertDownload(String raCertDownload) {
    this.raCertDownload = raCertDownload;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_REQ</I>.
  * @param raCertRequest String Value for CUSTOMER_SERVICE_RA_REQ.
  */
  public void setRACertRequest(String raCertRequest) {
    this.raCertRequest = raCertRequest;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_DISPLAY</I>.
  * @param raDisplayCert String Value for CUSTOMER_SERVICE_RA_DISPLAY.
  */
  public void setRADisplayCert(String raDisplayCert) {
    this.raDisplayCert = raDisplayCert;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_APPROVE</I>.
  * @param raApprove String Value for CUSTOMER_SERVICE_RA_APPROVE.
  */
  public void setRAApprove(String raApprove) {
    this.raApprove = raApprove;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_REVOKE</I>.
  * @param raRevoke String Value for CUSTOMER_SERVICE_RA_REVOKE.
  */
  public void setRARevoke(String raRevoke) {
    this.raRevoke = raRevoke;
  }


  /**
  * Set the variable <I>CUSTOMER_SERVICE_RA_PREAPPREQ</I>.
  * @param preApprovalRequest String Value for CUSTOMER_SERVICE_RA_PREAPPREQ.
  */
  public void setPreApprovalRequest(String preApprovalRequest) {
    this.preApprovalRequest = preApprovalRequest;
  }


  /**
  * Get the variable <I>CUSTOMER_REQUEST</I>.
  *
  * @return String Value of <I>CUSTOMER_REQUEST</I>
  */
  public String getCustomerRequest() {
    return customerRequest;
  }


  /**
  * Get the variable <I>CUSTOMER_DOWNLOAD</I>.
  *
  * @return String Value of <I>CUSTOMER_DOWNLOAD</I>
  */
  public String getCustomerDownload() {
    return customerDownload;
  }


  /**
  * Get the variable <I>CUSTOMER_STATUS</I>.
  *
  * @return String Value of <I>CUSTOMER_STATUS</I>
  */
  public String getCustomerStatus() {
    return customerStatus;
  }


  /**
  * Get the variable <I>CUSTOMER_VALIDITY</I>.
  *
  * @return String Value of <I>CUSTOMER_VALIDITY</I>
  */
  public String getCustomerValidity() {
    return customerValidity;
  }


  /**
  * Get the variable <I>CUSTOMER_CRL</I>.
  *
  * @return String Value of <I>CUSTOMER_CRL</I>
  */
  public String getCustomerCRL() {
    return customerCRL;
  }


  /**
  * Get the variable <I>CUSTOMER_RENEW</I>.
  *
  * @return String Value of <I>CUSTOMER_RENEW</I>
  */
  public String getCustomerRenew() {
    return customerRenew;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_CERT</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_CERT</I>
  */
  public String getRACertDownload() {
    return raCertDownload;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_REQ</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_REQ</I>
  */
  public String getRACertRequest() {
    return raCertRequest;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_DISPLAY</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_DISPLAY</I>
  */
  public String getRADisplayCert() {
    return raDisplayCert;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_APPROVE</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_APPROVE</I>
  */
  public String getRAApprove() {
    return raApprove;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_REVOKE</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_REVOKE</I>
  */
  public String getRARevoke() {
    return raRevoke;
  }


  /**
  * Get the variable <I>CUSTOMER_SERVICE_RA_PREAPPREQ</I>.
  *
  * @return String Value of <I>CUSTOMER_SERVICE_RA_PREAPPREQ</I>
  */
  public String getPreApprovalRequest() {
    return preApprovalRequest;
  }


  private static String decode(String s) {

    // XOR each char with a rotating five-value key
    char[] c = s.toCharArray();
    int len = c.length;

    for(int i = 0; i < len; i++) {
      int d;

      switch(i%5) {
      case 0: d = 'P';
        break;
      case 1: d = '?';
        break;
      case 2: d = '\u0011';
        break;
      case 3: d = 'k';
        break;
      default: d = '\u0014';
        break;
      }

      c[i] = (char)(c[i] ^ d);
    }

    s = new String(c);
    return s;
  }
}
