package iaik.apps.trustmanager.api;

import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.TrustmanagerPolicyException;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.SwingWorker;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.security.SecureRandom;

public class InitTrustmanager {
	
	private static final boolean DEBUG = false;

	/**
	 * Default constructor.
	 * Trustmanager initialization without specifying 
	 * configuration file name and password is disabled.
	 */
	public InitTrustmanager() {
		// Always throws; only the constructor taking a file name and password is usable.
		throw new InternalErrorException (
		"Do not use this method. Password and location of configuration file must be specified for initializing the Trustmanager. ");
	}

	/**
	 * Creates an initializer for the given configuration file and password.
	 * If password verification is not wanted the password can be set to null.
	 *
	 * @param filename of the configuration file
	 * @param password the password with which Trustmanager will be loaded
	 */
	public InitTrustmanager(String filename,
							char[] password) {
		// A null password skips password verification in the worker.
		pwd = password;
		this.filename = filename;
	}
	
	/**
	 * The progress steps in ActualInitMethod run from 3 to 100 out of this total.
	 */
	private int lengthOfTask = 100;
	private volatile boolean finished = false;
	private volatile int current = 0;
	private volatile String statMessage;
	private char[] pwd;
	private String filename;

	private volatile String iOExceptionMessage = null;
	private volatile String trustmanagerExceptionMessage = null;
	private volatile String trustmanagerPolicyExceptionMessage = null;
	
	public void go() throws TrustmanagerPolicyException, TrustmanagerException, IOException {
		current = 0;

		// start worker thread
		new SwingWorker() {
			public Object construct() {
				return new ActualInitMethod();
			}
		};

		// throw exceptions that occured in background thread
		if (trustmanagerExceptionMessage != null)
			throw new TrustmanagerException(trustmanagerExceptionMessage);
		// These are read straight after the worker is created, so only failures recorded by then
		// are thrown; later ones come out of done().
		if (iOExceptionMessage != null)
			throw new IOException(iOExceptionMessage);
		if (trustmanagerPolicyExceptionMessage != null)
			throw new TrustmanagerPolicyException(trustmanagerPolicyExceptionMessage);
	}

	public int getLengthOfTask() {
		return lengthOfTask;
	}

	public int getCurrent() {
		return current;
	}

	/**
	 * Does nothing; a started initialization cannot be cancelled.
	 */
	public void stop() {
	}

	/**
	 * check if worker thread is finished.
	 *
	 * @return true when initialization is complete. false otherwise
	 * @exception TrustmanagerPolicyException a policy exception occurred during Trustmanager initialization
	 * @exception TrustmanagerException an exception occurred during Trustmanager initialization
	 * @exception IOException error reading or writing files occurred
	 */
	public boolean done() throws TrustmanagerPolicyException, TrustmanagerException, IOException {

			// throw exceptions that occured in background thread
			if (iOExceptionMessage != null)
				throw new IOException(iOExceptionMessage);
			// Fails before reporting completion, so done() never returns true after a recorded
			// failure.
			if (trustmanagerExceptionMessage != null)
				throw new TrustmanagerException(trustmanagerExceptionMessage);
			if (trustmanagerPolicyExceptionMessage != null)
				throw new TrustmanagerPolicyException(trustmanagerPolicyExceptionMessage);

		return finished;
	}

	public String getMessage() {
		return statMessage;
	}


	class ActualInitMethod {

		ActualInitMethod() {
			// finished is set at the end of every pass, so the body runs once.
			while (!finished) {

				try {
					current = 3;
					statMessage = "Verifying password ... "; 
					// Only a non-null password is handed to Integrity.
					if (pwd != null) {
						Integrity.setPassword(pwd);
					}

					current = 6;
					statMessage = "Initializing trusted time ... ";
					TrustedTime.init(null, null);
					
					current = 10;
					statMessage = "Initializing Trustmanager ... ";
					// The environment file is loaded before the view settings and the trust and
					// certificate stores that follow.
					TrustEnv.load(filename);
					TrustEnv.setViewCACerts(true);
					TrustEnv.setViewEECerts(true);
					TrustEnv.setViewLocalCerts(true);
					// Directory certificates are hidden while CA, end-entity and local
					// certificates are shown.
					TrustEnv.setViewLocalDirCerts(false);

					current = 20;
					statMessage = "Reading trust settings ... ";
					Trustmanager.loadTrustStore();

					current = 50;
					statMessage = "Reading certificates ... ";
					Trustmanager.loadCertStore();

					current = 80;
					statMessage = "Initializing revocation information ... ";
					Trustmanager.initCRLManager();

					current = 90;
					statMessage = "Deriving new password based key ... ";
					// salt for deriving the password based key
					byte[] pbeAlgParams = new byte[16];
					// A fresh 16-byte random salt on every initialization gives a new password
					// based key each run.
					new SecureRandom().nextBytes(pbeAlgParams);
					Integrity.updatePBEKey(pbeAlgParams);
					
					current = 100;
					statMessage = "Initializing Trustmanager complete. ";
					
				} catch (TrustmanagerPolicyException e) {
					trustmanagerPolicyExceptionMessage = e.getMessage();
					// A null message becomes " " so the non-null checks in go() and done() still
					// report the failure.
					if (trustmanagerPolicyExceptionMessage == null)
						trustmanagerPolicyExceptionMessage = " ";
				} catch (IOException e) {
					iOExceptionMessage = e.getMessage();
					if (iOExceptionMessage == null)
						iOExceptionMessage = " ";
				} catch (TrustmanagerException e) {
					trustmanagerExceptionMessage = e.getMessage();
					if (trustmanagerExceptionMessage == null)
						trustmanagerExceptionMessage = " ";
				}
				finished = true;
			} // end while
		} // end of constructor
	}


}
