/*
 * Validity codes, each a distinct power of two, so each takes its own bit.
 */
package iaik.apps.trustmanager;

public class ValidityStatus {
	
	public static int NOT_VALID_YET = 0x0001;
	public static int VALID = 0x0002;
	public static int EXPIRING_SOON = 0x0004;
	public static int EXPIRED = 0x0008;
	
	
}
