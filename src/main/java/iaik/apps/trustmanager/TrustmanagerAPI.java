/*
 * Instance front end to the static Trustmanager: each method forwards to the matching static call,
 * and most first reject a null argument with NullPointerException. Because Trustmanager is called
 * statically, every instance reaches the same calls. The only per-instance state is isInitialized,
 * which store() checks, so load (or init, for a store built in memory) must succeed on the same
 * instance before store. isTrusted reduces Trustmanager's integer trust status to a boolean.
 */
package iaik.apps.trustmanager;

import iaik.apps.trustmanager.api.TrustStatus;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

public final class TrustmanagerAPI
{
	/**
	 * Set to true only by a load that returns without throwing, or by init; nothing resets it to
	 * false.
	 */
	private boolean isInitialized;
	
	public TrustmanagerAPI()
    {
		isInitialized = false;
	}

	/********************
	 *  Integrity stuff *
	 ********************/
	
	
	public boolean isModified() {
		// Does not check isInitialized.
		return Trustmanager.isModified();
	}
	

	public void load(String filename, char[] password)
		throws TrustmanagerException, IOException, TrustmanagerPolicyException
	{	
		Trustmanager.load(filename, password);
		// Reached only if Trustmanager.load did not throw, so a failed load keeps store() blocked.
		isInitialized = true;
	}

	/**
	 * For a trust manager freshly created in memory rather than loaded: lets store() write it.
	 */
	public void init() {
		isInitialized = true;
	}

	
	public void store()
		throws IOException
	{
		// Guards against writing before a load (or init) has succeeded on this instance.
		if (!isInitialized) {
			throw new IOException("Trustmanager has not been loaded, yet. ");
		}
		Trustmanager.store();
	}

	
	/**
	 * Static, unlike the other members, so it neither needs nor checks isInitialized.
	 */
	public static void changePassword(char[] oldPassword, char[] newPassword)
		throws IOException, TrustmanagerPolicyException, TrustmanagerException
	{
		Trustmanager.changePassword(oldPassword, newPassword);
	}


	 
	/************************
	 *  trust stuff *
	 ************************/


	public boolean isTrusted(X509Certificate cert)
		throws TransientTmException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		int status = Trustmanager.getTrustStatus(cert);
		    
		// Only TRUSTED and TRUST_INHERITED count as trusted; any other status code yields false.
		if((status  == TrustStatus.TRUSTED)    ||
			(status  == TrustStatus.TRUST_INHERITED))
			{
			return true;
			}
		return false;
	}

	
	public TrustedKeyUsage getTrustedKeyUsage(X509Certificate cert)
		throws TransientTmException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		return Trustmanager.getTrustedKeyUsage(cert);
	}

	
	 
	/********************
	 *  store stuff     *
	 ********************/


	public void putCertificate(X509Certificate cert)
		throws IOException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		Trustmanager.putCertificate(cert);
	}
	

	public void putCertificates(X509Certificate[] certs)
		throws IOException
	{
		if (certs == null) {
			throw new NullPointerException("Certificate array must be specified. ");
		}
		// Only the array reference is checked; null elements are passed on to Trustmanager
		// unchanged.
		Trustmanager.putCertificates(certs);
	}


	public void putCRL(X509CRL crl)
		throws IOException
	{
		if (crl == null) {
			throw new NullPointerException("CRL must be specified. ");
		}
		Trustmanager.putCRL(crl);
	}

	

	/**************************
	 *  get certificate stuff *
	 **************************/

    
	public X509Certificate[] getCertificates(String email)
		throws TransientTmException
	{
		if (email == null) {
			throw new NullPointerException("Email must be specified. ");
		}
		return Trustmanager.getCertificates(email);
	}

    
	public X509Certificate[] getCertificates(Name subjectDN)
		throws TransientTmException
	{
		if (subjectDN == null) {
			throw new NullPointerException("Subject DN must be specified. ");
		}
		return Trustmanager.getCertificates(subjectDN);
	}


	/**
	 * Takes no argument, so unlike its overloads it performs no null check.
	 */
	public Hashtable getCertificates()
		throws TransientTmException
	{
		return Trustmanager.getCertificates();
	}


	public X509Certificate[] getCertificateChain(X509Certificate cert)
		throws TransientTmException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		return Trustmanager.getCertificateChain(cert);
	}

	public X509Certificate[] getTrustedCertChain(X509Certificate cert)
		throws TransientTmException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		return Trustmanager.getTrustedCertChain(cert);
	}

	
	
	/************************
	 *  status stuff        *
	 ************************/

	
	public RevocationStatus getRevocationStatus(X509Certificate cert, Date date)
		throws IOException, TrustmanagerException, TransientTmException 
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		// date is not checked for null and is passed on as is.
		return Trustmanager.getRevocationStatus(cert, date);
	}

	
	public int getValidityStatus(X509Certificate cert, Date date)
			throws TransientTmException
	{
		if (cert == null) {
			throw new NullPointerException("Certificate must be specified. ");
		}
		// As in getRevocationStatus, only cert is checked; date is passed on as is.
		return Trustmanager.getValidityStatus(cert, date);
	}

	
	public String[] getEmailAdresses() {
		// No initialization or argument check; forwards straight to Trustmanager.
		return Trustmanager.getEmailAdresses();
	}

}
