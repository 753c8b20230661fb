package alvitor.crypto.server;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeEncrypted;
import iaik.security.smime.SMimeException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

/**
 * This is an implementation for symmetric/asymmetric encryption
 * and decryption of ciphertext streams.
 */
public class StreamEncrypter {
	
	public final static AlgorithmID AIPA_COMPLIANT_SIMMETRIC_KEY = 
												AlgorithmID.des_EDE3_CBC;
	
	private AlgorithmID algorithm = AIPA_COMPLIANT_SIMMETRIC_KEY;
	
	private final static AlgorithmID keyEncryptionAlgorithm = 
												AlgorithmID.rsaEncryption;
	
	/**
	 * Constructs a StreamEncrypter and adds the IAIKProvider
	 */
	public StreamEncrypter() {
		IAIK.addAsProvider();	  
	}
	
	/**
	 * Sets the algorithm to use for encryption.
	 * Default is AlgorithmID.des_EDE3_CBC
	 * @param algorithm symmetric content encryption algorithm
	 */
	public void setAlgorithm(AlgorithmID algorithm) {
	  this.algorithm=algorithm;
	}
	
	/**
	 * Decrypts a ciphertext stream into the specified plaintext stream using the key specified.
	 * If out is null, the decrypted content is read and discarded.
	 * @param in InputStream of ciphertext to be decrypted
	 * @param key decryption private key
	 * @param out OutputStream of plaintext (decrypted input)
	 * @throws CryptoServerException is thrown whenever decryption fails
	 * @throws IOException 
	 */
	public void decrypt(InputStream in, PrivateKey key, OutputStream out) 
				throws CryptoServerException, IOException
	{
		SMimeEncrypted encrypted;
		//parse into envelopeddata
		try { 
			encrypted = new SMimeEncrypted(in);
		} catch (IOException ioe) {
			throw new IOException(decode(""));
		}
		//decrypt envelopeddata
		try { 
			encrypted.decryptSymmetricKey(key, 0);
		} catch (SMimeException sme) {
			throw new CryptoServerException(decode(""));
		} catch (InvalidKeyException ike) {
			throw new CryptoServerException(decode("") + ike.getMessage());
		}
		//get inputstream with decrypted data, copy that to out
		try {
			InputStream content = encrypted.getInputStream();
			byte[] buffer = new byte[1024];
			int n;
			if (out != null)
				while ((n = content.read(buffer)) > 0)
					out.write(buffer,0,n);
			else
				while ((n = content.read(buffer)) > 0) {}
		} catch (IOException ioe) {
			throw new CryptoServerException(decode("") + ioe.getMessage());
		}
	}
	
	/**
	 * Encrypts a plaintext stream into the specified ciphertext stream for the recipient specified.
	 * @param in InputStream of plaintext to be encrypted
	 * @param recipient certificate of the recipient (its public key encrypts the content key)
	 * @param out OutputStream of ciphertext (encrypted input)
	 * @throws CryptoServerException is thrown whenever encryption fails
	 * @throws IOException 
	 */
	public void encrypt(InputStream in, X509Certificate recipient, OutputStream out) 
				throws CryptoServerException, IOException
	{
		SMimeEncrypted encrypted;
		try {
			encrypted = new SMimeEncrypted(in, algorithm, -1);
		} catch (NoSuchAlgorithmException nsae) {
			throw new CryptoServerException(decode(""));
		}
		try {
			encrypted.addRecipient(recipient, keyEncryptionAlgorithm);
		} catch (SMimeException sme) {
			throw new CryptoServerException(decode("") + sme.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new CryptoServerException(decode(""));
		}
		try {
			encrypted.writeTo(out);
		} catch (IOException ioe) {
			throw new IOException(decode("") + ioe.getMessage());
		}
	}
	
	/**
	 * Restores an obfuscated string literal (position dependent XOR).
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int k;
			switch (i % 5) {
				case 0: k = 106; break;
				case 1: k = 50; break;
				case 2: k = 62; break;
				case 3: k = 76; break;
				default: k = 114; break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}
}
