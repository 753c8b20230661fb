/*
 * Keeps the trust records of one process in a static Hashtable keyed by the string form of each
 * certificate's hash, and moves them between memory and the DER file named by TrustEnv.trustFile.
 * load replaces the table with the file's contents, checking the stored HMAC over the record list
 * before decoding any record. store writes the table back with a fresh HMAC and keeps the previous
 * file as a backup. Lookups and removals by certificate compute the hash with
 * TrustmanagerUtils.makeCertHash, so they find a record only if that hash equals the one held in
 * the record's CertIdentifier.
 */
package iaik.apps.trustmanager.trust;

import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents the local trust store and the entries it contains.
 *
 */
public final class TrustStore {

	/**
	 * Shared by all instances and static methods, it maps byteArrayToString of a certificate hash
	 * to its TrustRecord. A second record with the same hash replaces the first.
	 */
	private static Hashtable hashtable = new Hashtable();
	private static final boolean DEBUG = false;

	/** Starts an empty store, as a new home needs. */
	public TrustStore() {
		// Because the table is static, creating any instance empties the store for every caller,
		// including records already loaded.
		hashtable = new Hashtable();
	}


	public static void load() throws TrustmanagerException, IOException {
	    
		// Reset first, so a load that fails part-way leaves an empty or partial table rather than
		// the previous records.
		hashtable = new Hashtable();

		
		FileInputStream inStream = new FileInputStream(new File(TrustEnv.trustFile));
		SEQUENCE trustStore;
		try {
			trustStore = (SEQUENCE) DerCoder.decode(inStream);
		} catch (CodingException e) {
		    throw new IOException("Could not decode TrustStore: " + e.getMessage());
		} finally {
		    inStream.close();
		}

		// The file must be a SEQUENCE holding the record SEQUENCE, the salt and the HMAC, in that
		// order.
		SEQUENCE trustRecords = (SEQUENCE) trustStore.getComponentAt(0);
		OCTET_STRING salt_OctetString = (OCTET_STRING) trustStore.getComponentAt(1);
		byte[] salt_ByteArray = (byte[]) salt_OctetString.getValue();
		OCTET_STRING hMAC_OctetString = (OCTET_STRING) trustStore.getComponentAt(2);
		byte[] hMAC_ByteArray = (byte[]) hMAC_OctetString.getValue();

		// The salt read from the file is handed to updatePBEKey before compare runs, and the
		// comparison uses the DER bytes of the record list as read.
		Integrity.updatePBEKey(salt_ByteArray);
		if (!Integrity.compare(DerCoder.encode(trustRecords), hMAC_ByteArray)) {
			throw new TrustmanagerException("Password not valid. Integrity verification failed. ");
		}
		
		for (int i=0; i<trustRecords.countComponents(); i++) {
		    SEQUENCE trustRecord_ASN1 = (SEQUENCE) trustRecords.getComponentAt(i);
		    TrustRecord trustRecord = new TrustRecord();
		    try {
				trustRecord.decode(trustRecord_ASN1);
			} catch (CodingException e) {
		        throw new IOException("Could not parse TrustStore file. ");
			}
		    
		    // A successful decode marks the record initialized, so getCertIdentifier does not
		    // throw here.
		    CertIdentifier certIdentifier = trustRecord.getCertIdentifier();
		    byte[] certHash = certIdentifier.getCertHash();
		    hashtable.put(TrustmanagerUtils.byteArrayToString(certHash), trustRecord);
		}
	}


	public static void store() throws IOException {

	    SEQUENCE trustRecords = new SEQUENCE();
		Enumeration e = hashtable.elements();
		while (e.hasMoreElements()) {
			TrustRecord trustRecord = (TrustRecord) e.nextElement();
			// toASN1Object throws InternalErrorException for an uninitialized record, so one such
			// record stops the whole store before any file is touched.
			trustRecords.addComponent(trustRecord.toASN1Object());
		}
	    
	    // Fixed PBE salt used for computing the integrity key.
		byte[] saltMio = "SALT_PLACEHOLDER".getBytes();
		// The value returned by updatePBEKey, not the input bytes, is written as the salt that
		// load later reads back.
		byte[] salt_ByteArray = Integrity.updatePBEKey(saltMio);
		
	    // The HMAC covers only the record SEQUENCE, the same bytes that load checks.
	    byte[] hMAC_ByteArray = Integrity.makeHMAC(DerCoder.encode(trustRecords));
	    
	    SEQUENCE trustStore = new SEQUENCE();
	    trustStore.addComponent(trustRecords);
	    trustStore.addComponent(new OCTET_STRING(salt_ByteArray));
	    trustStore.addComponent(new OCTET_STRING(hMAC_ByteArray));

		String backupFileName = TrustEnv.trustFile;
		// The backup name is the trust file name with its last character replaced by a tilde, so
		// trust.db becomes trust.d~. The old backup is deleted and the current file renamed to it
		// before the new file is written.
		backupFileName = backupFileName.substring(0,backupFileName.length()-1);
		backupFileName = backupFileName + "~";
		File backupFile = new File(backupFileName);
		backupFile.delete();
		
		File trustFile = new File(TrustEnv.trustFile);
		trustFile.renameTo(backupFile);
		
		FileOutputStream outStream = new FileOutputStream(trustFile);
		DerCoder.encodeTo(trustStore, outStream);
		outStream.flush();
		outStream.close();
	}


	public static TrustRecord getTrustRecord(X509Certificate cert) {
        TrustRecord trustRecord;

	    if (cert != null) {
			byte[] certHash = TrustmanagerUtils.makeCertHash(cert);
			// Returns null both for a null certificate and for a certificate with no stored
			// record.
			trustRecord = (TrustRecord) hashtable.get(TrustmanagerUtils.byteArrayToString(certHash));
		} else {
			trustRecord = null;
		}

        return trustRecord;
	}


	public static void putTrustRecord(TrustRecord trustRecord) {
	    if (trustRecord != null) {
            // An uninitialized record throws InternalErrorException here, so only initialized
            // records can enter the table.
            CertIdentifier certID = trustRecord.getCertIdentifier();
            byte[] certHash = certID.getCertHash();
		    hashtable.put(TrustmanagerUtils.byteArrayToString(certHash), trustRecord);
	    }
	}

	public static void removeTrustRecord(X509Certificate cert) {
	    if (cert != null) {
			byte[] certHash = TrustmanagerUtils.makeCertHash(cert);
            hashtable.remove(TrustmanagerUtils.byteArrayToString(certHash));
	    }
	}
	
	public static void removeTrustRecord(TrustRecord trustRecord) {
        if (trustRecord != null) {
            CertIdentifier certID = trustRecord.getCertIdentifier();
            byte[] certHash = certID.getCertHash();
            hashtable.remove(TrustmanagerUtils.byteArrayToString(certHash));
        }
    }

	public static Enumeration getTrustRecords() {
	    return hashtable.elements();
	}

	public static boolean isEmpty() {
	    return hashtable.isEmpty();
	}


}
