package alvitor.https;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.PrivateKey;

/**
 *
 * The interface providing the handlers
 * required for <I>sending the client's certificate in
 * SSL</I>.
 *
 * @see     Response
 * @see     HttpsException
 * @see     TrustCACertificate
 */
public interface SendClientCertificate {
  /**
  * Get the client's certificate chain.
  *
  * @param keyType       Array of <I>Key Types</I>.
  * @param issuerPrincipals  Array of acceptable <I>CA Distinguish
  *                          Names</I> or <I>null</I> for any.
  * @param requestHost  Host it's been sent to.
  * @return array of X509 certificate chains.
  */
  X509Certificate[] getCertificate(
    byte[] keyType,
  Principal[] issuerPrincipals,
    String requestHost);

  /**
   * Get the client's private key
   * @return private key
   */
  PrivateKey getPrivateKey();
}
