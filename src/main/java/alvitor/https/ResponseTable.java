package alvitor.https;

/**
 *
 * Defines the entities to search for
 * in the responses received from the CA.
 * <P>
 * The received response message is parsed and the
 * markers defined in this class are searched for
 * in the response message.
 * <P>
 * The set/get methods of this class help adjusting the
 * parser to the entities:
 * <ul>
 * <li><I>Status</I></li>
 * <li><I>Error-Code</I></li>
 * <li><I>RefNum</I></li>
 * <li><I>CRL</I></li>
 * <li><I>Certs</I></li>
 * </ul>
 *
 * @see     Response
 * @see     HttpsException
 * @see     TrustCACertificate
 * @see     SendClientCertificate
 */
public class ResponseTable {
  private String status = decode(
    "");
  private String errorCode = decode(
    "");
  private String refNum = decode(
    "");
  private String crl = decode(
    "");
  private String certs = decode(
    "");


  public String getVersion() {
    return decode("");
  }


  public String getData() {
    return decode("");
  }


  /**
  * Set the received response message variable <B>STATUS</B>.
  * This variable is used to search in the response the current
  * status of the sent request.
  * @param status Value that replaces the default
  *               value for <B>STATUS</B>
  */
  public void setStatus(String status) {
    this.status = status;
  }


  /**
  * Set the received response message variable <B>ERROR_CODE</B>.
  * This variable is used to search in the response
  * any error code.
  * @param errorCode Value that replaces the default
  *               value for <B>ERROR_CODE</B>
  */
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }


  /**
  * Set the received response message variable <B>REF_NUM</B>.
  * This variable is used to search in the response
  * the reference number.
  * @param  refNum Value that replaces the default
  *               value for <B>REF_NUM</B>.
  */
  public void setRefNum(String refNum) {
    this.refNum = refNum;
  }


  /**
  * Set the received response message variable <B>CRL</B>.
  * This variable is used to search in the response
  * the issued CRL.
  * @param crl Value that replaces the default
  *               value for <B>CRL</B>.
  */
  public void setCRL(String crl) {
    this.crl = crl;
  }


  /** Set the received response message variable <B>CERTS</B>.
  * This variable is used to search in the response
  * issued certificates.
  * @param certs Value that replaces the default
  *               value for <B>CERTS</B>.
  */
  public void setCerts(String certs) {
    this.certs = certs;
  }


  /**
  * Get the response variable <I>STATUS</I>.
  * @return String Value of <I>STATUS</I>.
  */
  public String getStatus() {
    return status;
  }


  /**
  * Get the response variable <I>ERROR_CODE</I>.
  * @return String Value of <I>ERROR_CODE</I>.
  */
  public String getErrorCode()
  {
    return errorCode;
  }


  /**
  * Get the response variable <I>REF_NUM</I>.
  * This variable is used to search in the response
  * the reference number.
  * @return String Value of <I>REF_NUM</I>.
  */
  public String getRefNum()
  {
    return refNum;
  }


  /**
  * Get the response variable crl.
  * @return String Value of <B><I>CRL</I></B>.
  */
  public String getCRL() {
    return crl;
  }


  /**
  * Get the response variable <I>CERTS</I>.
  * @return String Value of <I>CERTS</I>.
  */
  public String getCerts() {
    return certs;
  }

  private static String decode(String s) {

    // XOR each char with a rotating five-value key
    char[] c = s.toCharArray();
    int len = c.length;

    for(int i = 0; i < len; i++) {
      int d;

      switch(i%5) {
      case 0: d = '`';
        break;
      case 1: d = '^';
        break;
      case 2: d = '\u0014';
        break;
      case 3: d = '-';
        break;
      default: d = 'A';
        break;
      }

      c[i] = (char)(c[i] ^ d);
    }

    s = new String(c);
    return s;
  }
}
