// Stand-in for the vendor class iaik.asn1.structures.DistributionPoint: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import iaik.asn1.ASN1Type;

import org.bouncycastle.asn1.x509.DistributionPointName;

/** One CRL distribution point (RFC 5280). */
public class DistributionPoint {

  private final org.bouncycastle.asn1.x509.DistributionPoint dp;

  public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
    this.dp = dp;
  }

  /** The full name as GeneralNames (or the name relative to the CRL issuer as an RDN); null if absent. */
  public ASN1Type getDistributionPointName() {
    DistributionPointName n = dp.getDistributionPoint();
    if (n == null) {
      return null;
    }
    if (n.getType() == DistributionPointName.FULL_NAME) {
      return new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(n.getName()));
    }
    return new RDN(org.bouncycastle.asn1.x500.RDN.getInstance(n.getName()));
  }

  /** The reason flags as an int (bit i of the ReasonFlags BIT STRING at 1 << i), -1 if absent. */
  public int getReasonFlags() {
    if (dp.getReasons() == null) {
      return -1;
    }
    byte[] b = dp.getReasons().getBytes();
    int flags = 0;
    for (int i = 0; i < b.length * 8 && i < 32; i++) {
      if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
        flags |= 1 << i;
      }
    }
    return flags;
  }

  /** The CRL issuer names, or null. */
  public GeneralNames getCrlIssuer() {
    return dp.getCRLIssuer() == null ? null : new GeneralNames(dp.getCRLIssuer());
  }
}
