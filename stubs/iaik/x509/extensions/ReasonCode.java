// Stand-in for the vendor class iaik.x509.extensions.ReasonCode: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.CRLReason;

/** The CRL entry extension reasonCode (2.5.29.21). */
public class ReasonCode extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

  public static final int unspecified = 0;
  public static final int keyCompromise = 1;

  private int reasonCode;

  public ReasonCode() {
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      reasonCode = CRLReason.getInstance(obj.toParsedPrimitive()).getValue().intValue();
    } catch (RuntimeException e) {
      throw new X509ExtensionException("not a reason code: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return new ENUMERATED(reasonCode);
  }
}
