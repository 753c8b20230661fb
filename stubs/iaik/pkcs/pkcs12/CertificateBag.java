// Stand-in for the vendor class iaik.pkcs.pkcs12.CertificateBag: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag extends Attributes {

  private final X509Certificate certificate;

  public CertificateBag(X509Certificate certificate) {
    this(certificate, null, null);
  }

  public CertificateBag(X509Certificate certificate, String friendlyName, byte[] localKeyID) {
    super(friendlyName, localKeyID);
    this.certificate = certificate;
  }

  public X509Certificate getCertificate() {
    return certificate;
  }

  /** The certificates of the bags, in the order of the bags; null for no bags. */
  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    if (bags == null)
      return null;
    X509Certificate[] certs = new X509Certificate[bags.length];
    for (int i = 0; i < bags.length; i++)
      certs[i] = bags[i].certificate;
    return certs;
  }
}
