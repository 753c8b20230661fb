package iaik.apps.trustmanager.trust;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Date;

/**
 * This class represents a specific entry in the trustfile.
 */
public final class TrustRecord implements ASN1Type {

    
	protected boolean initialized = false;
    protected CertIdentifier certIdentifier = null;
	protected TrustProperties trustProperties = new TrustProperties();
	protected PurposeProperties purposeProperties = null;
	protected RevocationInfo revocationInfo = null;
	/**
	 * Creation time in milliseconds since the epoch; -1 until the record is initialized.
	 */
	protected long date = -1L;
	
	
	
	/**
	 * Creates a new empty TrustRecord. decode() must be used later to initialize it.
	 */
	public TrustRecord() {
	}


	
	/**
	 * Create a new TrustRecord for a given certificate.
	 * The TrustProperties will be set to "neutral".
	 *
	 * @param cert the certificate
	 */
	public TrustRecord(X509Certificate cert) {
		// The identifier is derived from the certificate, and TrustStore uses its hash as the
		// lookup key.
		certIdentifier = new CertIdentifier(cert);
		trustProperties = new TrustProperties();
		purposeProperties = null;
		revocationInfo = null;
		date = (new Date()).getTime();
		initialized = true;
	}

	
	/** 
     * Set the trust properties
     *
     * @param trustProperties the TrustProperties object
     */
	public void setTrustProperties(TrustProperties trustProperties) { 
	    // The setters do not check initialized, so they may be called before decode.
	    this.trustProperties = trustProperties;
	}	

	/** 
     * Set the purpose properties
     *
     * @param purposeProperties the PurposeProperties object
     */
    public void setPurposeProperties(PurposeProperties purposeProperties) {
        this.purposeProperties = purposeProperties;
    }   
    
    /** 
     * Set the revocation info 
     *
     * @param revocationInfo the RevocationInfo object
     */
    public void setRevocationInfo(RevocationInfo revocationInfo) {
        this.revocationInfo = revocationInfo;
    }   
	

	/**
	 * Get the cert identifier.
	 *
	 * @return a CertIdentifier object.
	 * @exception InternalErrorException if the TrustRecord was not initialized.
	 */
	public CertIdentifier getCertIdentifier() {
		if (initialized) {
			return certIdentifier;
		} else {
			throw new InternalErrorException("TrustRecord is not initialized yet. ");
		}
	}

    /** 
     * Get the trust properties of this TrustRecord.
     * 
     * @return a TrustProperties object
     */
    public TrustProperties getTrustProperties() {
        if (initialized) {
            return trustProperties;
        } else {
            throw new InternalErrorException("TrustRecord is not initialized yet. ");
        }
    }

    /** 
     * Get the purpose properties of this TrustRecord or null if not set.
     * 
     * @return a PurposeProperties object
     */
    public PurposeProperties getPurposeProperties() {
        if (initialized) {
            return purposeProperties;
        } else {
            throw new InternalErrorException("TrustRecord is not initialized yet. ");
        }
    }   

    /** 
     * Get the revocation info.
     * 
     * @return a RevocationInfo object or null if not set.
     */
    public RevocationInfo getRevocationInfo() {
        if (initialized) {
            return revocationInfo;
        } else {
            throw new InternalErrorException("TrustRecord is not initialized yet. ");
        }
    }   

	/** 
     * Get the date stored in this TrustRecord.
     * 
     * @return the date
     */
    public Date getDate() {
        if (initialized) {
            return new Date(date);
        } else {
            throw new InternalErrorException("TrustRecord is not initialized yet. ");
        }
    }



    
	/**
     * Returns true if this TrustRecord is initialized properly.
     *
     * @return true or false
     */
    public boolean isInitialized() {
    	return initialized;
    }


	

	/**
	 * Layout: SEQUENCE { CertIdentifier, TrustProperties, optional [0] PurposeProperties, optional
	 * [1] RevocationInfo, INTEGER date }. The date is always taken from the last component.
	 */
	public void decode(ASN1Object obj) throws CodingException {

		// Cleared first so that a failed decode leaves the record uninitialized, and its getters
		// throw.
		initialized = false;

		try {
		    certIdentifier = new CertIdentifier();
			certIdentifier.decode(obj.getComponentAt(0));
		
			trustProperties = new TrustProperties();
			trustProperties.decode(obj.getComponentAt(1));
	
			int count = obj.countComponents();
			// Purpose properties and revocation info are assigned only when present in the
			// encoding.
			for (int i = 2; i < count; i++) {
				if (i == (count-1)) {
			        INTEGER temp_INT = (INTEGER) obj.getComponentAt(i);
			        BigInteger temp = (BigInteger) temp_INT.getValue();
			        date = temp.longValue();
				} else {
	                CON_SPEC temp_ASN1 = (CON_SPEC) obj.getComponentAt(i);
			        int tag = ((ASN1Object) temp_ASN1).getAsnType().getTag();
					if (tag == 0) {
	                    purposeProperties = new PurposeProperties();
	                    purposeProperties.decode((SEQUENCE) temp_ASN1.getValue());
	                } else {
					    revocationInfo = new RevocationInfo();
					    revocationInfo.decode((SEQUENCE) temp_ASN1.getValue());
	                }
				}
			}
		} catch (Exception e) {
		    throw new CodingException("Not an ASN.1 encoded TrustRecord object. ");
		}

		initialized = true;
	}


	/**
	 * The date must be added last, because decode reads the last component as the date.
	 */
	public ASN1Object toASN1Object() {
		if (initialized) {

			SEQUENCE seq = new SEQUENCE();

		    seq.addComponent(certIdentifier.toASN1Object());
		    seq.addComponent(trustProperties.toASN1Object());

	        if (purposeProperties != null) {
                CON_SPEC pP_tagged = new CON_SPEC(0, purposeProperties.toASN1Object(), false);
                seq.addComponent(pP_tagged);
            }
	        
	        if (revocationInfo != null) {
	            CON_SPEC rI_tagged = new CON_SPEC(1, revocationInfo.toASN1Object(), false);
	            seq.addComponent(rI_tagged);
	        }
	        
	        INTEGER date_ASN1 = new INTEGER(BigInteger.valueOf(date));
	        seq.addComponent(date_ASN1);

			return seq;
		} else {
			throw new InternalErrorException("TrustRecord is not initialized yet. ");
		}
	}

}
