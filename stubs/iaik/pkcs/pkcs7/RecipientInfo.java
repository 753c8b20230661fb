// Stand-in for the vendor class iaik.pkcs.pkcs7.RecipientInfo: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;

public class RecipientInfo {

  final RecipientInformation recipient;

  RecipientInfo(RecipientInformation recipient) {
    this.recipient = recipient;
  }

  /** The issuer and serial number of the recipient's certificate, or null for another kind of recipient. */
  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    if (!(recipient.getRID() instanceof KeyTransRecipientId))
      return null;
    KeyTransRecipientId id = (KeyTransRecipientId) recipient.getRID();
    return id.getIssuer() == null ? null : new IssuerAndSerialNumber(id.getIssuer(), id.getSerialNumber(), null);
  }
}
