// Stand-in for the vendor class iaik.pkcs.pkcs7.SignerInfo: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

  final SignerInformation signer;

  SignerInfo(SignerInformation signer) {
    this.signer = signer;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return new IssuerAndSerialNumber(signer.getSID().getIssuer(), signer.getSID().getSerialNumber(), null);
  }
}
