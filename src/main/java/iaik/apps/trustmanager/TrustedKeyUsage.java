/*
 * Plain set of boolean flags, one per usage purpose, all false until set;
 * TrustmanagerAPI.getTrustedKeyUsage returns one of these.
 */
package iaik.apps.trustmanager;

public final class TrustedKeyUsage
{
	 public boolean digitalSignature = false;
	 public boolean nonRepudiation = false;
	 public boolean encipherment = false;
	 public boolean keyCertSign = false;
	 public boolean cRLSign = false;
	 public boolean webServerAuthen = false;
	 public boolean webClientAuthen = false;
	 public boolean codeSigning = false;
	 public boolean eMailProtection = false;
	 public boolean timeStamping = false;
}
