package alvitor.https;

import java.security.cert.X509Certificate;

/**
 *
 * The interface providing the handlers
 * required for <I>trusting the CA before initiating
 * communication</I>.
 *
 * @see     Response
 * @see     HttpsException
 * @see     SendClientCertificate
 */
public interface TrustCACertificate {
  /**
  * Trust the CA before initiating communication with it.
  *
  * @param arraycertificate  Array of <I>CA Certificates</I>.
  * @return   <I>true</I> if the CA is trusted.
  */
  boolean trustCertificate(
    X509Certificate[] arraycertificate);
}
