package alvitor.crypto.server;

import alvitor.repository.SmartcardRSAPrivateKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.security.provider.IAIK;
import iaik.security.smime.SMimeSigned;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

/**
 * This is an implementation for signing and verification.
 */
public class StreamSigner {
	
	private final static int MODE_SIGN		 = 1;
	private final static int MODE_SIGN_EXPLICIT = 2;
	
	/**
	 * Constructs a StreamSigner and adds the IAIKProvider
	 */
	public StreamSigner() {
		IAIK.addAsProvider();	  
	}

	/**
	 * Signs the plaintext in in (in mode IMPLICIT) with the key specified.
	 * @param in plaintext inputstream to be signed
	 * @param chain certificate chain of the signer, the first entry identifies the signer
	 * @param signingKey private key to perform the signing operation
	 * @param out signed data
	 * @throws SignatureException
	 * @throws IOException 
	 */
	public void sign(InputStream in, X509Certificate[] chain, PrivateKey signingKey, OutputStream out) 
				throws SignatureException, IOException
	{
		if ((signingKey instanceof SmartcardRSAPrivateKey)&&
				(!((SmartcardRSAPrivateKey)signingKey).keyIsWorkingCheck())) //smartcard working check
			throw new SignatureException(decode(""));
		else
			signWithMode(MODE_SIGN, in, chain, signingKey, out);
	}
	
	/**
	 * Signs the plaintext in in (in mode EXPLICIT) with the key specified.
	 * @param in plaintext inputstream to be signed
	 * @param chain certificate chain of the signer, the first entry identifies the signer
	 * @param signingKey private key to perform the signing operation
	 * @param out signature (only)
	 * @throws SignatureException
	 * @throws IOException 
	 */
	public void signExplicit(InputStream in, X509Certificate[] chain, PrivateKey signingKey, OutputStream out) 
						throws SignatureException, IOException
	{
		signWithMode(MODE_SIGN_EXPLICIT, in, chain, signingKey, out);
	}

	/**
	 * Signs the plaintext in in (with the mode specified) with the key specified.
	 * @param mode MODE_SIGN (implicit) or MODE_SIGN_EXPLICIT
	 * @param in plaintext inputstream to be signed
	 * @param chain certificate chain of the signer, the first entry identifies the signer
	 * @param signingKey private key to perform the signing operation
	 * @param out signed output
	 * @throws SignatureException
	 * @throws IOException 
	 */
	private void signWithMode(int mode, InputStream in, X509Certificate[] chain, PrivateKey signingKey, OutputStream out) 
			throws SignatureException, IOException
	{
		SMimeSigned signed;
		try {
			signed = new SMimeSigned(in, mode);
		} catch (IOException ioe) {
			throw new IOException(decode(""));
		}
		
		signed.setCertificates(chain);
		X509Certificate signer = chain[0];
		try {
			signed.addSigner(signingKey, new IssuerAndSerialNumber(signer));
		} catch (InvalidKeyException ike) {
			throw new SignatureException(decode(""));
		} catch (SignatureException se) {
			throw new SignatureException(decode(""));
		} catch (NoSuchAlgorithmException nsae) {
			throw new SignatureException(decode(""));
		}

		// in explicit mode the content has to be read through before writing the signature
		if (mode == MODE_SIGN_EXPLICIT) {
			try {
				InputStream content = signed.getInputStream();
				byte[] buffer = new byte[1024];
				int n;
				
				while ((n = content.read(buffer)) > 0)
					;
				} catch (IOException ioe) {
					throw new IOException(decode(""));
				}
		}
		try {
			signed.writeTo(out);
		} catch (IOException ioe) {
			throw new IOException(decode("") + ioe.getMessage());
		}
	}
	
	
	
	/**
	 * Verifies the signed data in in (in mode IMPLICIT) using the certificate contained in the signature.
	 * If out is null, the content is read and discarded.
	 * @param in signed inputstream to be verified
	 * @param out receives the signed content
	 * @return the signer certificate if verification succeeded, null otherwise
	 * @throws IOException 
	 */
	public X509Certificate verify(InputStream in, OutputStream out) throws IOException
	{
		SMimeSigned signed;
		try {
			signed = new SMimeSigned(in);
			InputStream content = signed.getInputStream();
			byte[] buffer = new byte[1024];
			int n;
			if (out != null)
				while ((n = content.read(buffer)) > 0)
					out.write(buffer,0,n);
			else
				while ((n = content.read(buffer)) > 0)
					;
		} catch (IOException ioe) {
			throw new IOException(decode(""));
		}
		try {
			return signed.verify();
		} catch (SignatureException se) {
			return null;
		}
	}

	/**
	 * Verifies the plaintext (in mode EXPLICIT) using the certificate contained in the signature.
	 * @param sigis signature inputstream to be verified
	 * @param datais plaintext inputstream to be verified
	 * @return the signer certificate if verification succeeded, null otherwise
	 * @throws IOException 
	 */
	public X509Certificate verifyExplicit(InputStream sigis, InputStream datais) throws IOException 
	{
		AlgorithmID[] mictab = {AlgorithmID.sha1};
		SMimeSigned signed;
		try {
			signed = new SMimeSigned(datais,mictab);
			signed.decode(sigis);
			InputStream content = signed.getInputStream();
			int n;
			byte[] buffer = new byte[1024];
			while ((n = content.read(buffer)) > 0)
				;
		} catch (IOException ioe) {
			throw new IOException(decode(""));
		}
		try {
			return signed.verify();
		} catch (SignatureException se) {
			return null;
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
				case 0: k = 60; break;
				case 1: k = 43; break;
				case 2: k = 34; break;
				case 3: k = 107; break;
				default: k = 11; break;
			}
			chars[i] = (char)(chars[i] ^ k);
		}
		return new String(chars);
	}

}
