/*
 * Holds the outcome of a revocation check for one certificate: a status code from the constants
 * below, plus the dates, reason code and source string that go with it. The public fields can be
 * set one by one after the no-argument constructor, or all at once through the seven-argument
 * constructor.
 */
package iaik.apps.trustmanager;

import iaik.x509.extensions.ReasonCode;

import java.util.Date;

public class RevocationStatus {
	/**
	 * The codes are distinct powers of two, so each one takes its own bit.
	 */
	public static final int GOOD                         = 1;
	public static final int VERIFICATION_NOT_SET         = 2;
	public static final int REV_INFO_OUT_OF_DATE         = 4;
	public static final int REV_INFO_NOT_TRUSTED         = 8;
	public static final int REV_INFO_NOT_AVAILABLE       = 16;
	public static final int REVOKED                      = 32;
	public static final int CERTIFICATE_NOT_TRUSTED      = 64;
	
	/**
	 * Starts at 0, which matches none of the constants, so an unset status can be told apart from
	 * GOOD.
	 */
	public int       status = 0;
	public Date      status_valid_till = null;
	public Date      rev_info_out_of_date_since = null;
	public Date      revoked_since = null;
	public Date      invalid_since = null;
	public int       reasonCode = ReasonCode.unspecified;
	public String    inherited_from = null;

	public RevocationStatus() {
		// empty constructor
	}

	/**
	 * Stores each argument as given; the Date arguments are kept by reference, not copied.
	 */
	public RevocationStatus
		(int flag, Date status_valid_till, Date rev_info_out_of_date_since, Date revoked_since, Date invalid_since,
		 int reason_code, String inherited_from) 
	{
		this.status                     = flag;
		this.status_valid_till          = status_valid_till;
		this.rev_info_out_of_date_since = rev_info_out_of_date_since;
		this.revoked_since              = revoked_since;
		this.invalid_since              = invalid_since;
		this.reasonCode                 = reason_code;
		this.inherited_from             = inherited_from;
	}	 
}
