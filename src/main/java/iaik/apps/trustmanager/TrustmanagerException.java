/*
 * Checked exception, with optional message, declared by load, changePassword and
 * getRevocationStatus.
 */
package iaik.apps.trustmanager;

public class TrustmanagerException extends Exception {

	public TrustmanagerException() {}
	public TrustmanagerException(String s) { super(s); }
}
