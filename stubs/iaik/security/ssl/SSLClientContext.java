// Stand-in for the vendor class iaik.security.ssl.SSLClientContext: only the members this project calls, over JSSE.
package iaik.security.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS client settings: the server chain is trusted only if the trust decider says so, and the
 * client certificate and key are asked of the trust decider when the server wants them.
 */
public class SSLClientContext {

  private ClientTrustDecider trustDecider;

  public void setTrustDecider(ClientTrustDecider trustDecider) {
    this.trustDecider = trustDecider;
  }

  /** A JSSE context whose managers ask this context's trust decider at handshake time. */
  public SSLContext getSSLContext() throws GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(new KeyManager[] { new DeciderKeyManager() }, new TrustManager[] { new DeciderTrustManager() }, null);
    return context;
  }

  /** TLS ClientCertificateType code of a JSSE key type, 0 if it has none. */
  static byte certificateType(String keyType) {
    switch (keyType) {
    case "RSA": return 1;   // rsa_sign
    case "DSA": return 2;   // dss_sign
    case "EC":  return 64;  // ecdsa_sign
    default:    return 0;
    }
  }

  private class DeciderTrustManager implements X509TrustManager {

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (trustDecider == null || !trustDecider.isTrustedPeer(new SSLCertificate(chain)))
        throw new CertificateException("server certificate chain not trusted");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("client side only");
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  private class DeciderKeyManager extends X509ExtendedKeyManager {

    private X509Certificate[] chain;
    private PrivateKey key;

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      if (trustDecider == null)
        return null;
      byte[] types = new byte[keyTypes.length];
      int n = 0;
      for (String keyType : keyTypes)
        if (certificateType(keyType) != 0)
          types[n++] = certificateType(keyType);
      String host = socket == null || socket.getInetAddress() == null ? null : socket.getInetAddress().getHostName();
      SSLCertificate certificate = trustDecider.getCertificate(java.util.Arrays.copyOf(types, n), issuers, host);
      if (certificate == null || certificate.getCertificateChain() == null || certificate.getCertificateChain().length == 0)
        return null;
      chain = certificate.getCertificateChain();
      key = trustDecider.getPrivateKey();
      return key == null ? null : "client";
    }

    public X509Certificate[] getCertificateChain(String alias) {
      return chain;
    }

    public PrivateKey getPrivateKey(String alias) {
      return key;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return null;
    }
  }
}
