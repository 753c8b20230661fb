// Stand-in for the vendor class iaik.security.ssl.SSLCertificate: only the members this project calls, over the JDK.
package iaik.security.ssl;

import java.security.cert.X509Certificate;

public class SSLCertificate {

  private X509Certificate[] chain;

  public SSLCertificate(X509Certificate[] chain) {
    this.chain = chain;
  }

  public X509Certificate[] getCertificateChain() {
    return chain;
  }
}
