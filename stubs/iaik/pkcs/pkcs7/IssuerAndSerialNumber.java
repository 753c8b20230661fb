// Stand-in for the vendor class iaik.pkcs.pkcs7.IssuerAndSerialNumber: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {

  private final X500Name issuer;
  private final BigInteger serialNumber;
  final X509Certificate certificate; // set when made from a certificate

  public IssuerAndSerialNumber(X509Certificate cert) {
    this(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber(), cert);
  }

  IssuerAndSerialNumber(X500Name issuer, BigInteger serialNumber, X509Certificate cert) {
    this.issuer = issuer;
    this.serialNumber = serialNumber;
    this.certificate = cert;
  }

  public Name getIssuer() {
    return new Name(issuer);
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  // true if cert is the certificate this issuer and serial number name
  boolean isIssuerOf(java.security.cert.X509Certificate cert) {
    return serialNumber.equals(cert.getSerialNumber())
        && issuer.equals(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()));
  }
}
