package alvitor.crypto.server;

import alvitor.CTException;
import alvitor.repository.Repository;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.smime.SMimeEncrypted;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;

public class Encrypter extends CryptoServer {
	private static final String emptyText1 = "";
	private static final String emptyText2 = "";

	/*
	 * Le sole chiavi abilitate sono quelle per la decifratura:
	 * 		KEY_ENCIPHERMENT = 0x20 		= 100000 		= [2] (primo bit
	 * sinistra)
	 * 		DATA_ENCIPHERMENT = 0x10 		= 010000 		= [3]
	 */
	boolean[] keyUsageMask = { false, false, true, true, false, false, false, false, false };

	public RecipientInfo[] getRecipientInfo(InputStream stream) throws CryptoServerException {
		RecipientInfo[] recipientInfos = null;

		try {
			SMimeEncrypted ciphertext = new SMimeEncrypted(stream);
			recipientInfos = ciphertext.getRecipientInfos();
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt1);
		}

		return recipientInfos;
	}

	/**
	 * Decifra l 'inputstream in ingresso usando la prima chiave di decifratura
	 * che il repository restituisce per uno dei destinatari.
	 */
	public byte[] decrypt(InputStream stream, Repository repository) throws CryptoServerException {
		int mode = CryptoServerException.mode;

		checkNotNull(stream, ErrorMessages.missing_encryp_input1);
		checkNotNull(repository, ErrorMessages.missing_repository);

		SMimeEncrypted ciphertext;
		RecipientInfo[] recipientInfos;
		try {
			ciphertext = new SMimeEncrypted(stream);

			recipientInfos = ciphertext.getRecipientInfos();
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt1);
		}

		PrivateKey key = null;
		IssuerAndSerialNumber issuerAndSerialNumber;
		int index = -1;

		for (int i = 0; i < recipientInfos.length && key == null && mode == 0; i++) {
			issuerAndSerialNumber = recipientInfos[i].getIssuerAndSerialNumber();
			try {
				key = repository.getDecryptionKey(issuerAndSerialNumber.getIssuer(),
						issuerAndSerialNumber.getSerialNumber());
				if (key != null)
					index = i;
			} catch (Exception e) {
				throw new CryptoServerException(ErrorMessages.exception_decrypt22);
			}
		}

		if (key == null)
			throw new CryptoServerException(ErrorMessages.exception_decrypt2);

		try {
			ciphertext.decryptSymmetricKey(key, index);
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt3);
		}

		return readContent(ciphertext);
	}

	/**
	 * Decifra il 'buffer' in ingresso ma richiede che il contenuto della
	 * crittografia sia formato da una sola chiave in grado di decifrare questo
	 * testo, e quindi non puo' avere piu' chiavi ne nessuna.
	 */
	public byte[] decrypt(byte[] buf, PrivateKey key) throws CryptoServerException {
		checkNotNull(buf, ErrorMessages.missing_encryp_input1);

		ByteArrayInputStream inStream = new ByteArrayInputStream(buf);
		SMimeEncrypted smimeEnvData = null;
		RecipientInfo[] recipientInfo;
		try {
			smimeEnvData = new SMimeEncrypted(inStream);
			recipientInfo = smimeEnvData.getRecipientInfos();
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt1);
		}

		if (recipientInfo.length != 1)
			throw new CryptoServerException(ErrorMessages.exception_decrypt4);

		try {
			smimeEnvData.decryptSymmetricKey(key, 0);
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt3);
		}

		return readContent(smimeEnvData);
	}

	/**
	 * Decifra l 'inputstream in ingresso ma richiede che il contenuto della
	 * crittografia sia formato da una sola chiave in grado di decifrare questo
	 * testo, e quindi non puo' avere piu' chiavi ne nessuna.
	 */
	public InputStream decrypt(InputStream stream, PrivateKey key) throws CryptoServerException {
		checkNotNull(stream, ErrorMessages.missing_encryp_input1);

		SMimeEncrypted smimeEnvData;
		RecipientInfo[] recipientInfo;
		try {
			smimeEnvData = new SMimeEncrypted(stream);
			recipientInfo = smimeEnvData.getRecipientInfos();
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt1);
		}

		if (recipientInfo.length != 1)
			throw new CryptoServerException(ErrorMessages.exception_decrypt4);

		try {
			smimeEnvData.decryptSymmetricKey(key, 0);
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt3);
		}

		return smimeEnvData.getInputStream();
	}

	/**
	 * Decifra l'inputstream in ingresso usando la chiave privata specificata
	 * nel file PKCS12 passato come parametro; inoltre seleziona il recipient
	 * il cui numero di serie corrisponde al certificato presente nel file
	 * PKCS12 ed infine controlla il KeyUsage da esso certificato.
	 */
	public byte[] decrypt(InputStream stream, PKCS12 pkcs12, char[] password) throws CryptoServerException {
		int mode = CryptoServerException.mode;

		checkNotNull(stream, ErrorMessages.missing_encryp_input1);
		checkNotNull(pkcs12, ErrorMessages.missing_p12);
		checkNotNull(password, ErrorMessages.missing_p12_pwd);
		checkNotEmpty(password, ErrorMessages.empty_p12_pwd);

		SMimeEncrypted smimeEnvData;
		RecipientInfo[] recipientInfos;
		try {
			smimeEnvData = new SMimeEncrypted(stream);
			recipientInfos = smimeEnvData.getRecipientInfos();
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decrypt1);
		}

		try {
			pkcs12.decrypt(password);
		} catch (PKCSException e) {
			throw new CryptoServerException(ErrorMessages.exception_p12_decrypt);
		}

		CertificateBag[] certificateBags = pkcs12.getCertificateBags();
		X509Certificate[] certs = CertificateBag.getCertificates(certificateBags);

		if (mode == 0 && certs == null)
			throw new CryptoServerException(ErrorMessages.exception_p12_certChain);

		BigInteger p12Serial = certs[0].getSerialNumber();

		X509Certificate owningCert = certs[0];
		IssuerAndSerialNumber issAndSerNum;

		int owningChoice = -1;

		for (int i = 0; i < recipientInfos.length; i++) {
			issAndSerNum = recipientInfos[i].getIssuerAndSerialNumber();

			if (p12Serial.equals(issAndSerNum.getSerialNumber()))
				owningChoice = i;
			if (mode != 0)
				CTException.flag = !CTException.flag;
		}

		if (owningChoice == -1)
			throw new CryptoServerException(ErrorMessages.p12_invalid_decrypt);

		boolean ok = matchesKeyUsage(owningCert, keyUsageMask);

		if (ok == false)
			throw new CryptoServerException(ErrorMessages.key_usage_uncorrect);

		PrivateKey key = pkcs12.getKeyBag().getPrivateKey();

		if (mode == 0) {
			if (key == null)
				throw new CryptoServerException(ErrorMessages.exception_p12_privateKey);

			try {
				smimeEnvData.decryptSymmetricKey(key, owningChoice);
			} catch (Exception e) {
				throw new CryptoServerException(ErrorMessages.exception_decrypt3);
			}
		}

		return readContent(smimeEnvData);
	}

	/**
	 * Cifra l 'InputStream in ingresso usando l 'algoritmo in cipherAlg (ad
	 * esempio quello di default, vale a dire des_EDE3_CBC) e 'keyLength' per
	 * crittografare la chiave simmetrica per ciascun certificato nell'array in
	 * ingresso. Ritorna 'InputStream' del risultato crittografato, in formato
	 * S / MIME.
	 */
	public InputStream encrypt(InputStream stream, X509Certificate[] certificates, AlgorithmID cipherAlg, int keyLength)
			throws CryptoServerException {
		checkNotNull(stream, ErrorMessages.input_null);
		checkNotNull(certificates, ErrorMessages.missing_certificates);
		checkNotEmpty(certificates, ErrorMessages.empty_certificates);
		checkNotNull(cipherAlg, ErrorMessages.missing_algoritmID);

		SMimeEncrypted encrypted;
		try {
			encrypted = new SMimeEncrypted(stream, cipherAlg, keyLength);

			for (int i = 0; i < certificates.length; i++) {
				encrypted.addRecipient(certificates[i], AlgorithmID.rsaEncryption);
			}

			return new ByteArrayInputStream(encrypted.toByteArray());

		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_encrypt);
		}
	}

	/**
	 * cifra l 'InputStream in ingresso usando l' algoritmo di crittografia
	 * passato come parametro e la chiave in esso specificata; il certificato
	 * del destinatario e ' specificato nel primo parametro X509Certificate.
	 */
	public InputStream encrypt(InputStream stream, X509Certificate certificate, AlgorithmID cipherAlg, int keyLength)
			throws CryptoServerException {
		checkNotNull(stream, ErrorMessages.input_null);
		checkNotNull(certificate, ErrorMessages.missing_certificates);
		checkNotNull(cipherAlg, ErrorMessages.missing_algoritmID);

		SMimeEncrypted encrypted;
		try {
			encrypted = new SMimeEncrypted(stream, cipherAlg, keyLength);
			encrypted.addRecipient(certificate, AlgorithmID.rsaEncryption);
			return new ByteArrayInputStream(encrypted.toByteArray());
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_encrypt);
		}
	}

	/**
	 * Cifra il 'buffer' in ingresso usando l 'algoritmo di default
	 * des_EDE3_CBC e crittografa la chiave simmetrica per ciascun certificato
	 * nell'array in ingresso. Ritorna 'EncryptedDocument' dell' oggetto
	 * risultato crittografato, in formato S / MIME.
	 */
	public EncryptedDocument encrypt(byte[] input, X509Certificate[] certificates) throws IOException,
			CryptoServerException {
		checkNotNull(input, ErrorMessages.input_null);
		checkNotNull(certificates, ErrorMessages.missing_certificates);
		checkNotEmpty(certificates, ErrorMessages.empty_certificates);
		return encrypt(input, certificates, AlgorithmID.des_EDE3_CBC, -1);
	}

	/**
	 * cifra il 'buffer' in ingresso usando l 'algoritmo di default
	 * des_EDE3_CBC; il certificato del destinatario e ' specificato nel
	 * parametro X509Certificate.
	 */
	public EncryptedDocument encrypt(byte[] input, X509Certificate certificate) throws IOException,
			CryptoServerException {
		checkNotNull(input, ErrorMessages.input_null);
		checkNotNull(certificate, ErrorMessages.missing_certificates);
		return encrypt(input, certificate, AlgorithmID.des_EDE3_CBC, -1);
	}

	/**
	 * cifra l 'InputStream in ingresso usando l' algoritmo di default
	 * des_EDE3_CBC; il certificato del destinatario e ' specificato nel
	 * parametro X509Certificate.
	 */
	public EncryptedDocument encrypt(InputStream stream, X509Certificate certificate) throws IOException,
			CryptoServerException {
		InputStream encryptedIS = encrypt(stream, certificate, AlgorithmID.des_EDE3_CBC, -1);
		return new EncryptedDocument(encryptedIS);
	}

	/**
	 * Cifra l 'InputStream in ingresso usando l' algoritmo di default
	 * des_EDE3_CBC e crittografa la chiave simmetrica per ciascun certificato
	 * nell'array in ingresso. Ritorna 'EncryptedDocument' del risultato
	 * crittografato, in formato S / MIME.
	 */
	public EncryptedDocument encrypt(InputStream stream, X509Certificate[] certificates) throws IOException,
			CryptoServerException {
		InputStream encryptedIS = encrypt(stream, certificates, AlgorithmID.des_EDE3_CBC, -1);
		return new EncryptedDocument(encryptedIS);
	}

	/**
	 * Cifra il 'buffer' in ingresso usando l 'algoritmo in cipherAlg (ad
	 * esempio quello di default, vale a dire des_EDE3_CBC) e 'keyLength' per
	 * crittografare la chiave simmetrica per ciascun certificato nell'array in
	 * ingresso. Ritorna 'EncryptedDocument' del risultato crittografato, in
	 * formato S / MIME.
	 */
	public EncryptedDocument encrypt(byte[] buf, X509Certificate[] certificates, AlgorithmID cipherAlg, int keyLength)
			throws CryptoServerException {
		checkNotNull(buf, ErrorMessages.input_null);
		checkNotNull(certificates, ErrorMessages.missing_certificates);
		checkNotEmpty(certificates, ErrorMessages.empty_certificates);
		checkNotNull(cipherAlg, ErrorMessages.missing_algoritmID);

		try {
			SMimeEncrypted encrypted = new SMimeEncrypted(buf, cipherAlg, keyLength);
			for (int i = 0; i < certificates.length; i++) {
				encrypted.addRecipient(certificates[i], AlgorithmID.rsaEncryption);
			}

			return new EncryptedDocument(encrypted.toByteArray());

		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_encrypt);
		}
	}

	/**
	 * cifra il 'buffer' in ingresso usando l 'algoritmo di crittografia passato
	 * come parametro e la chiave in esso specificata; il certificato del
	 * destinatario e ' specificato nel primo parametro X509Certificate.
	 */
	public EncryptedDocument encrypt(byte[] buf, X509Certificate certificate, AlgorithmID cipherAlg, int keyLength)
			throws CryptoServerException {
		checkNotNull(buf, ErrorMessages.input_null);
		checkNotNull(certificate, ErrorMessages.missing_certificates);
		checkNotNull(cipherAlg, ErrorMessages.missing_algoritmID);

		try {
			SMimeEncrypted encrypted = new SMimeEncrypted(buf, cipherAlg, keyLength);

			encrypted.addRecipient(certificate, AlgorithmID.rsaEncryption);

			return new EncryptedDocument(encrypted.toByteArray());

		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_encrypt);
		}
	}

	private byte[] readContent(SMimeEncrypted smimeEnvData) throws CryptoServerException {
		InputStream inputStream = smimeEnvData.getInputStream();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			StreamCopier copier = new StreamCopier(inputStream, outputStream);
			copier.copyStream();
			outputStream.close();
		} catch (IOException e) {
			throw new CryptoServerException(ErrorMessages.io_exception_decrypt);
		}
		return outputStream.toByteArray();
	}
}
