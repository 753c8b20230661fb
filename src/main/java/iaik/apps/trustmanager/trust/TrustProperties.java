/*
 * Holds the trust verdict and revocation-check policy for one trust-store entry and converts it to
 * and from a five-element ASN.1 SEQUENCE. The SEQUENCE holds an ENUMERATED status, three BOOLEAN
 * policy flags and a UTF8String note. The status is kept as one of three int constants and is read
 * and changed only through the is and set methods. decode reads the components by position, so the
 * order written in toASN1Object must match the order read in decode.
 */
package iaik.apps.trustmanager.trust;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * This class represents the trust properties of a specific entry in the trustfile.
 * It has the actual trust values as well as some policy bools.
 */
public final class TrustProperties implements ASN1Type {
	
	/**
	 * These values are written unchanged into the ENUMERATED, so renumbering them would change how
	 * existing encodings are read back.
	 */
	protected static final int TRUSTED = 0;
	protected static final int NEUTRAL = 1;
	protected static final int MISTRUSTED = 2;
	
	/**
	 * A fresh object is neutral and checks revocation both for itself and for certificates it
	 * issued. It does not demand the latest revocation info and has no note.
	 */
	protected int trustStatus = NEUTRAL;
	protected boolean revVerification = true;
	protected boolean revVerificationIssuedCerts = true;
	protected boolean alwaysGetLatestRevInfo = false;
    protected String note;

	
	

	/**
	 * As long as only the setters and decode write trustStatus, exactly one of isTrusted,
	 * isMistrusted and isNeutral returns true.
	 */
	public boolean isTrusted() {
	    if (trustStatus == TRUSTED) {    
	        return true;
	    } else {
	        return false;
	    }
	}
	public boolean isMistrusted() {
	    if (trustStatus == MISTRUSTED) {    
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public boolean isNeutral() {
	    if (trustStatus == NEUTRAL) {    
	        return true;
	    } else {
	        return false;
	    }
	}
	
	public void setTrusted() {
		trustStatus = TRUSTED;
	}
	public void setMistrusted() {
		trustStatus = MISTRUSTED;
	}
	public void setNeutral() {
		trustStatus = NEUTRAL;
	}
	
	public boolean isRevVerificationSet() {
		return revVerification;
	}
	public boolean isRevVerificationIssuedCerts() {
		return revVerificationIssuedCerts;
	}
	public boolean isAlwaysGetLatestRevInfo() {
		return alwaysGetLatestRevInfo;
	}
	
	public void setRevVerification(boolean policy) { 
		revVerification = policy;
	}
	public void setRevVerificationIssuedCerts(boolean policy) {
		revVerificationIssuedCerts = policy;
	}
	public void setAlwaysGetLatestRevInfo(boolean policy) {
		alwaysGetLatestRevInfo = policy;
	}
	
    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

	
	public void decode(ASN1Object obj) throws CodingException {
	    
		if (obj.getAsnType() != ASN.SEQUENCE && obj.countComponents() != 5) {
			throw new CodingException("Not a TrustProperties object. ");
		}

		try {
			ENUMERATED trustStatus_ASN1 = (ENUMERATED) obj.getComponentAt(0);
			int trustStatus_temp = ((Integer) trustStatus_ASN1.getValue()).intValue();
			// Any status other than 0 or 2 becomes NEUTRAL, so an ENUMERATED of 5 decodes as
			// neutral instead of failing.
			if (trustStatus_temp == TRUSTED) {
				trustStatus = TRUSTED;
			} else if (trustStatus_temp == MISTRUSTED) {
				trustStatus = MISTRUSTED;
			} else {
				trustStatus = NEUTRAL;
			}
			
			BOOLEAN revVerification_ASN1 = (BOOLEAN) obj.getComponentAt(1);
			revVerification = ((Boolean) revVerification_ASN1.getValue()).booleanValue();
		
			BOOLEAN revVerificationIssuedCerts_ASN1 = (BOOLEAN) obj.getComponentAt(2);
			revVerificationIssuedCerts = ((Boolean) revVerificationIssuedCerts_ASN1.getValue()).booleanValue();
		
			BOOLEAN alwaysGetLatestRevInfo_ASN1 = (BOOLEAN) obj.getComponentAt(3);
			alwaysGetLatestRevInfo = ((Boolean) alwaysGetLatestRevInfo_ASN1.getValue()).booleanValue();
	
            // The note must be a UTF8String; any other string type makes the cast fail, and that
            // failure is reported as the CodingException below.
            UTF8String note_ASN1 = (UTF8String) obj.getComponentAt(4);
            note = (String) note_ASN1.getValue();
	        
		} catch (Exception e) {
		    throw new CodingException("Not a TrustProperties object. ");
		}
	}


	public ASN1Object toASN1Object() {
	    
		ENUMERATED trustStatus_ASN1 = new ENUMERATED(trustStatus);
		BOOLEAN revVerification_ASN1 = new BOOLEAN(revVerification);
		BOOLEAN revVerificationIssuedCerts_ASN1 = new BOOLEAN(revVerificationIssuedCerts);
		BOOLEAN alwaysGetLatestRevInfo_ASN1 = new BOOLEAN(alwaysGetLatestRevInfo);
		// Because the field itself is reassigned, getNote returns " " after encoding even if it
		// was null or empty before. A later decode reads back the space, not the empty value.
		if (note == null || note.length() == 0) {
		    // An empty note is stored as a single space.
		    note = String.valueOf(' ');
		}
        UTF8String note_ASN1 = new UTF8String(note);
		
		SEQUENCE trustProp = new SEQUENCE();
	    trustProp.addComponent(trustStatus_ASN1);
	    trustProp.addComponent(revVerification_ASN1);
	    trustProp.addComponent(revVerificationIssuedCerts_ASN1);
	    trustProp.addComponent(alwaysGetLatestRevInfo_ASN1);
	    trustProp.addComponent(note_ASN1);
		
		return trustProp;
	}

}
