/*
 * Holds the revocation state of one trust-store entry and converts it to and from an ASN.1
 * SEQUENCE. The SEQUENCE holds a BOOLEAN revoked flag, an INTEGER last-update time and optional
 * context-tagged fields. Every date travels as an INTEGER of milliseconds since the epoch, taken
 * from Date.getTime and rebuilt with new Date(long). toASN1Object writes only the optional fields
 * that are set, in tag order 0 to 3, and decode reverses this, so a decoded object matches the
 * encoded one.
 */
package iaik.apps.trustmanager.trust;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.x509.extensions.ReasonCode;

import java.math.BigInteger;
import java.util.Date;

/**
 * This class represents the revocation info attached to a certificate entry in the trust store.
 * It has several timestamps for its validity periods as well as a boolean for revocation status
 * and the reason.
 */
public final class RevocationInfo implements ASN1Type {

	protected boolean isRevoked = false;
	protected Date this_update = null;
	protected Date next_update = null;
	protected Date revoked_since = null;
	protected Date invalid_since = null;
	/**
	 * ReasonCode.unspecified also means "no reason given": toASN1Object leaves out the tag-3 field
	 * for it, and decode falls back to it when that field is absent.
	 */
	protected int reasonCode = ReasonCode.unspecified;


    public void setRevoked() {
        isRevoked = true;
    }

    public void clearRevoked() {
        isRevoked = false;
    }

    public boolean isRevoked() {
        return isRevoked;
    }
	
	public void setThisUpdate(Date this_update) {
	    this.this_update = this_update;
	}
	
	public Date getThisUpdate() {
	    return this_update;
	}
	
	public void setNextUpdate(Date next_update) {
	    this.next_update = next_update;
	}
	
	public Date getNextUpdate() {
	    return next_update;
	}
	
	public void setRevokedSince(Date revoked_since) {
	    this.revoked_since = revoked_since;
	}
	
	public Date getRevokedSince() {
	    return revoked_since;
	}
	
	public void setInvalidSince(Date invalid_since) {
	    this.invalid_since = invalid_since;
	}
	
	public Date getInvalidSince() {
	    return invalid_since;
	}
	
	public int getReasonCode() {
	    return reasonCode;
	}
	
	public void setReasonCode(int reasonCode) {
	    this.reasonCode = reasonCode;
	}
	
	
	/**
	 * Expects component 0 to be a BOOLEAN and component 1 an INTEGER; every later component must
	 * be a CON_SPEC whose value is an INTEGER.
	 */
	public void decode(ASN1Object obj) throws CodingException {

		try {
			BOOLEAN isRevoked_ASN1 = (BOOLEAN) (((SEQUENCE) obj).getComponentAt(0));
			isRevoked = ((Boolean) isRevoked_ASN1.getValue()).booleanValue();

			INTEGER this_update_ASN1 = (INTEGER) (((SEQUENCE) obj).getComponentAt(1));
			BigInteger this_update_BigInteger = (BigInteger) this_update_ASN1.getValue();
			this_update = new Date(this_update_BigInteger.longValue());

		    // Cleared before the loop so that values from an earlier decode on the same object do
		    // not survive when the new encoding omits them.
		    next_update = null;
		    revoked_since = null;
		    invalid_since = null;
		    reasonCode = ReasonCode.unspecified;
		    
			int count = obj.countComponents();
			for (int i = 2; i < count; i++) {
				CON_SPEC temp = (CON_SPEC) (((SEQUENCE) obj).getComponentAt(i));
				int tag = ((ASN1Object) temp).getAsnType().getTag();
			    BigInteger date_BigInteger = (BigInteger) ((INTEGER) temp.getValue()).getValue();
			    // Tags 0 to 2 select a date; tag 3, and any other tag, is read as the reason code
			    // through intValue, so an INTEGER 1 under tag 3 gives reasonCode 1.
			    if (tag == 0) {
			        next_update = new Date(date_BigInteger.longValue());
			    } else if (tag == 1) {
					revoked_since = new Date(date_BigInteger.longValue());
			    } else if (tag == 2) {
			        invalid_since= new Date(date_BigInteger.longValue());
			    } else {
			        reasonCode = date_BigInteger.intValue();
			    }
			}
		} catch (Exception e) {
		    // Any failure inside the try, such as a ClassCastException when component 0 is not a
		    // BOOLEAN or an index error on a one-element SEQUENCE, ends up as this
		    // CodingException.
		    throw new CodingException("Not an ASN.1 encoded RevocationInfo object. ");
		}

	}


	public ASN1Object toASN1Object() {
	    // thisUpdate is the only mandatory date; without it no encoding is produced.
	    if (this_update == null) {
			throw new InternalErrorException("RevocationInfo is not initialized properly. ");
	    }
	    
		SEQUENCE seq = new SEQUENCE();

		BOOLEAN tempBOOL = new BOOLEAN(isRevoked);
		seq.addComponent(tempBOOL);
        // A Date 1000 ms after the epoch is written as INTEGER 1000, and decode turns it back into
        // new Date(1000).
        INTEGER this_update_ASN1 = new INTEGER(BigInteger.valueOf(this_update.getTime()));
		seq.addComponent(this_update_ASN1);

        if (next_update != null) {
            INTEGER next_update_ASN1 = new INTEGER(BigInteger.valueOf(next_update.getTime()));
            CON_SPEC tempCON = new CON_SPEC(0, next_update_ASN1, false);
    		seq.addComponent(tempCON);
        }
	    
        if (revoked_since != null) {
	        INTEGER revoked_since_ASN1 = new INTEGER(BigInteger.valueOf(revoked_since.getTime()));
			CON_SPEC tempCON = new CON_SPEC(1, revoked_since_ASN1, false);
			seq.addComponent(tempCON);
	    }
		    
        if (invalid_since != null) {
			INTEGER invalid_since_ASN1 = new INTEGER(BigInteger.valueOf(invalid_since.getTime()));
			CON_SPEC tempCON = new CON_SPEC(2, invalid_since_ASN1, false);
            seq.addComponent(tempCON);
        }

        if (reasonCode != ReasonCode.unspecified) {
	        INTEGER reasonCode_ASN1 = new INTEGER(reasonCode);
            CON_SPEC tempCON = new CON_SPEC(3, reasonCode_ASN1, false);
            seq.addComponent(tempCON);
        }
        
		return seq;
	}

}
