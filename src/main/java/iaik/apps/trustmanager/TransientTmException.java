/*
 * Checked exception declared by the query methods of TrustmanagerAPI.
 */
package iaik.apps.trustmanager;

public class TransientTmException extends Exception {

	public TransientTmException() {}
	public TransientTmException(String s) { super(s); }
}
