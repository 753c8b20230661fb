// Stand-in for the vendor class iaik.utils.Util: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.utils;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import iaik.x509.X509Certificate;

/** Small helpers. */
public class Util {

  /** Base64 without line breaks. */
  public static byte[] Base64Encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  /** Each certificate as an X509Certificate of this package (re-parsed from its encoding when needed). */
  public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    X509Certificate[] ret = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      ret[i] = chain[i] instanceof X509Certificate ? (X509Certificate) chain[i]
          : new X509Certificate(chain[i].getEncoded());
    }
    return ret;
  }
}
