// Stand-in for the vendor class iaik.asn1.structures.ChoiceOfTime: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import java.text.ParseException;
import java.util.Date;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;

/** A UTCTime or GeneralizedTime. */
public class ChoiceOfTime {

  private final Date date;

  public ChoiceOfTime(ASN1Object obj) throws CodingException {
    ASN1Primitive p = obj.toASN1Primitive();
    try {
      if (p instanceof ASN1GeneralizedTime) {
        date = ((ASN1GeneralizedTime) p).getDate();
      } else if (p instanceof ASN1UTCTime) {
        date = ((ASN1UTCTime) p).getAdjustedDate();
      } else {
        throw new CodingException("not a time: " + p);
      }
    } catch (ParseException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public Date getDate() {
    return date;
  }
}
