// Stand-in for the vendor interface iaik.security.ssl.ClientTrustDecider: only the members this project calls.
package iaik.security.ssl;

import java.security.Principal;
import java.security.PrivateKey;

public interface ClientTrustDecider {

  /** Decides whether the server's certificate chain is trusted. */
  boolean isTrustedPeer(SSLCertificate certificate);

  /** Gives the client certificate chain for the TLS ClientCertificateType codes and issuers the server asks for. */
  SSLCertificate getCertificate(byte[] keyTypes, Principal[] issuers, String host);

  /** Gives the private key of the chain last handed out by getCertificate. */
  PrivateKey getPrivateKey();
}
