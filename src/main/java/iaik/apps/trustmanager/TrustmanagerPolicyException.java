/*
 * Checked exception declared by TrustmanagerAPI.load and changePassword.
 */
package iaik.apps.trustmanager;

public class TrustmanagerPolicyException extends Exception {

	public TrustmanagerPolicyException() {}
	public TrustmanagerPolicyException(String s) { super(s); }
}
