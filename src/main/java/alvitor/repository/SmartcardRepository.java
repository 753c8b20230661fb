/*
 * Exposes a PKCS#11 smart card as a Repository, keeping keys, certificates and a PKCS#7 chain blob
 * on the card as objects grouped under a byte-array alias. Writes pass through the SmartCard
 * wrapper, and reads convert the returned SmartCardObject values into IAIK key and certificate
 * types. The closed flag is cleared only by open(String) after a successful login and set again by
 * close(), and most write and private-key methods refuse to run while it is set. A lazily built
 * alias list is cached between calls, and the methods that change the card's contents drop it.
 */
package alvitor.repository;

import com.ibm.pkcs11.PKCS11Exception;

import alvitor.CTException;
import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardException;
import alvitor.smartcard.SmartCardMechanism;
import alvitor.smartcard.SmartCardObject;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCS7CertList;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class SmartcardRepository extends Repository {
	
	private String propertyValue = null;
	/**
	 * Big-endian bytes of 65537, the public exponent passed to the card for every generated RSA
	 * key pair.
	 */
	private final byte[] publicExponent = {1, 0, 1};

	private transient SmartCard smartCard = null;
	/**
	 * Starts true, so a repository opened with the no-argument open() still refuses the methods
	 * that check this flag.
	 */
	private boolean closed = true;
	
	/**
	 * Null means the list must be rebuilt from the card; aliases() fills it, and writing methods
	 * set it back to null.
	 */
	private Vector aliasCache = null;	

	SmartcardRepository(RepositoryProperties properties, SmartCard smartCard)
		throws RepositoryException
	{
		super(properties);
		// The field is assigned only after the superclass constructor returns, so anything that
		// constructor runs sees a null smartCard.
		this.smartCard = smartCard;
	}
	
	void configure(RepositoryProperties properties) 
		throws RepositoryException
	{
		super.configure(properties);
		
		propertyValue = properties.getProperty
			(decode(""));
		// A missing or empty value for the required property fails configuration immediately.
		if(propertyValue == null || propertyValue.length() == 0)
			throw new RepositoryException
				(decode("")+
				 decode(""));
	}
	
	public KeyPair generateKeyPair
		(byte[] alias, String oid, int keyLength)
			throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		if(!oid.equals(decode("")))
			throw new RepositoryException
				(decode(""));
	
		SmartCardObject[] smartCardObjects = null;

		try {
			// The card returns the generated objects as an array; index 0 is read as the public
			// key and index 1 as the private key handle.
			smartCardObjects = this.smartCard.generateKeyPair
				(alias, SmartCardMechanism.RSA_PKCS_KEY_PAIR_GEN, keyLength, this.publicExponent);
			SmartcardRSAPrivateKey privateKey = new SmartcardRSAPrivateKey(
				smartCardObjects[1].getPKCS11Object());
			PublicKey publicKey = smartCardObjects[0].toRSAPublicKey();
			// The cache is dropped only after generation and wrapping succeed, because a new alias
			// now exists on the card.
			aliasCache = null;	
			return new KeyPair(publicKey, privateKey);

		}catch(Exception e) {
			// Any failure during generation or wrapping becomes this single exception, and the
			// original cause is not attached.
			throw new RepositoryException
				(decode(""));
		}
	}

	public KeyPair generateRSAKeyPair(byte[] entryAlias, byte[] secRandomPRNG, int keyLen)
		throws RepositoryException
	{
		// secRandomPRNG is not used because the card generates the key itself.
		return generateKeyPair
			(entryAlias, decode(""), keyLen);
	}
	
	void updateKeyEntry
		(byte[] currentAlias, byte[] newAlias, X509Certificate[] chain)
			throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		X509Certificate[] checkedCertificateChain = null;
		// Cleared before any check, so even a rejected update forces the next aliases() call to
		// rescan the card.
		aliasCache = null;

		try {
			checkedCertificateChain = Util.sortCertificateChain(chain);
		} catch(CTException e) {
			throw new RepositoryException
				(decode(""));
		}

		// The entry being renamed must not already hold a certificate; the error names the serial
		// number of the certificate it found.
		X509Certificate certificate = this.getX509Certificate(currentAlias);
		if(certificate != null)
			throw new RepositoryException
				(decode("")+
					certificate.getSerialNumber());
		
		SmartcardRSAPrivateKey privateKey = null;
		try {
			privateKey = (SmartcardRSAPrivateKey)this.getPrivateKey(currentAlias);
			// This exception is caught by the surrounding catch and replaced, so a missing key and
			// a failed cast produce the same message.
			if(privateKey == null)
				throw new RepositoryException
					(decode(""));


		}catch(Exception e) {
			throw new RepositoryException
				(decode(""));
		}
		
		RSAPublicKey keyPublicKey = (RSAPublicKey)
			privateKey.getPublicKey();

		// Only a certificate whose public key equals the key derived from the stored private key
		// may be attached.
		if(!keyPublicKey.equals
			((RSAPublicKey)checkedCertificateChain[0].getPublicKey()))
			{
				throw new RepositoryException
					(decode(""));
			}
			try {
				this.smartCard.saveX509Certificate(
					newAlias, checkedCertificateChain[0]);

			}catch(Exception e) {
				throw new RepositoryException
					(decode(""));
			}

			try {
				// A separate chain blob is written only for chains longer than one certificate;
				// its failures are ignored, so the rename below still runs.
				if(checkedCertificateChain.length > 1) {
					PKCS7CertList pkcs7certList = new PKCS7CertList();
					pkcs7certList.setCertificateList
						(checkedCertificateChain);
					byte[] encodedCertList = pkcs7certList.toByteArray();
					this.smartCard.saveData(newAlias, 
						decode(""), encodedCertList);
				}

			} catch(Exception e) {}

			try {
				// The rename runs last, after the certificate and blob were already saved under
				// newAlias.
				this.smartCard.changeAlias(currentAlias,newAlias);

			} catch(PKCS11Exception e) {
				throw new RepositoryException
					(decode(""));
			}
	}

	public Enumeration aliases() throws RepositoryException
	{
		// Returns the cached list as it is, so changes made to the card outside this class are not
		// seen until a write clears the cache.
		if(aliasCache != null)
			return (aliasCache.elements());

		Vector<ByteArrayKey> byteArrayKeys = new Vector();
		Vector aliasS = new Vector();

		try {
			SmartCardObject[] smartCardObjects = this.smartCard.getObjects();

			byte[] alias = null;

			for(int i=0;i<smartCardObjects.length;i++) {
				try {
					alias = smartCardObjects[i].getAlias();

					// Duplicates are detected through ByteArrayKey rather than the raw arrays,
					// because arrays compare by identity; a key and a certificate sharing an alias
					// yield one entry.
					if(!byteArrayKeys.contains(new ByteArrayKey(alias))) {
						byteArrayKeys.addElement(new ByteArrayKey(alias));
						aliasS.addElement(alias);
					}

				} catch(PKCS11Exception e) {
					// Objects whose alias cannot be read are left out instead of failing the whole
					// listing.
					continue;
				}
			}
			// The cache is stored only after the full scan succeeds.
			aliasCache = aliasS;

		}catch(Exception e) {
			throw new RepositoryException
				(decode(""));
		}
		return(aliasS.elements());
	}

	public boolean containsAlias(byte[] alias)
		throws RepositoryException
	{
		SmartCardObject[] smartCardObjects = null;

		try {
			smartCardObjects = this.smartCard.getObjects(alias);

		}catch(PKCS11Exception e) {
			// A PKCS#11 error during lookup is reported as the alias being absent.
			return (false);
		}
		return (smartCardObjects != null && smartCardObjects.length > 0);
	}

	public boolean isCertificateEntry(byte[] alias)
		throws RepositoryException
	{
		try {
			SmartCardObject smartCardObject = this.smartCard.getCertificate(alias);
			// A certificate entry holds a certificate but no matching private key; if a key is
			// found, the alias is a key entry.
			if(smartCardObject == null)
				return (false);

			SmartCardObject privateKey = this.smartCard.getPrivateKey(
				smartCardObject.toX509Certificate());

			return (privateKey == null);

		} catch(Exception e) {
			throw new RepositoryException(e.getMessage());
		}
		
	}

	public Certificate[] getCertificateChain(byte[] alias)
		throws RepositoryException
	{
		Certificate[] chainToReturn = null;

		try {
			byte[] encodedCertificatePool = null;
			SmartCardObject smartCardObject = this.smartCard.getData(
				alias,decode(""));

			// A stored chain blob takes priority over the single certificate object.
			if(smartCardObject != null)
				encodedCertificatePool = smartCardObject.getValue();

			PKCS7CertList pkcs7certList = null;

			// Without a blob, the lone certificate is wrapped in a one-element PKCS7CertList, so
			// both paths return the chain the same way; no certificate at all yields null.
			if(encodedCertificatePool == null || encodedCertificatePool.length == 0)
			{
				smartCardObject = this.smartCard.getCertificate(alias);

				if(smartCardObject == null)
					return null;

				X509Certificate[] chain = new X509Certificate[1];
				chain[0] = smartCardObject.toX509Certificate();
				pkcs7certList= new PKCS7CertList();
				pkcs7certList.setCertificateList(chain);
			}else{
				pkcs7certList = new PKCS7CertList
					(new ByteArrayInputStream(encodedCertificatePool));
			}
			chainToReturn = pkcs7certList.getCertificateList();

		} catch (Exception e){
			throw new RepositoryException(e.toString());
		}
		return (chainToReturn);
	}

	public void storeCertificateChain(
		byte[] alias, X509Certificate[] chain)
			throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		X509Certificate[] checkedCertificateChain = null;

		try {
			checkedCertificateChain = Util.sortCertificateChain(chain);
			aliasCache = null;

		} catch(CTException e) { 
			throw new RepositoryException
				(decode(""));
		}
		try {
			// A chain may only be attached where a private key already exists; the thrown
			// exception is caught and rethrown with the generic message.
			SmartCardObject[] smartCardObjects = 
				this.smartCard.getPrivateKeys(alias);

			if(smartCardObjects == null ||
				smartCardObjects.length == 0) 
				throw new RepositoryException
					(decode(""));

		} catch(Exception e) {throw new RepositoryException
					(decode(""));
		}
		try {
			// The first certificate of the sorted chain is saved as the certificate object.
			this.smartCard.saveX509Certificate(
				alias,checkedCertificateChain[0]);

		} catch(Exception e) {
			throw new RepositoryException(
				decode(""));
		}
					
		try {
			// Blob errors are ignored, which leaves only the single certificate;
			// getCertificateChain then falls back to it.
			if(checkedCertificateChain.length > 1) {
				PKCS7CertList pkcs7certList = new PKCS7CertList();
				pkcs7certList.setCertificateList(checkedCertificateChain);
				byte[] encodedCertificatePool = pkcs7certList.toByteArray();
				this.smartCard.saveData(alias, decode(""),
					encodedCertificatePool);
			}

		} catch(Exception e) {}
	}
	
	public Certificate getCertificate(byte[] alias)
		throws RepositoryException
	{
		try {
			SmartCardObject certificateObject = this.smartCard.getCertificate(
				alias);

			if(certificateObject == null)
				return (null);

			return (certificateObject.toX509Certificate());

		}catch(Exception e) {
			throw new RepositoryException(e.getMessage());
		}
		
	}
	
	public void storeCertificate(
		byte[] alias, X509Certificate certificate)
			throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));
		try {
			this.smartCard.saveX509Certificate(alias,certificate);
			aliasCache = null;

		} catch(Exception e) {
			throw new RepositoryException(e.toString());
		}
		
	}
	
	public void deleteCertificate(byte[] alias)
		throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));
		try {
			this.smartCard.deleteCertificate(alias);
			aliasCache = null;
		} catch(SmartCardException e) {
			throw new RepositoryException(e.toString());
		} catch(PKCS11Exception e) {
			throw new RepositoryException(e.toString());
		}
	}

	public PrivateKey getPrivateKey(byte[] alias)
		throws RepositoryException
	{
		SmartcardRSAPrivateKey privateKey = null;

		if(closed)
			throw new RepositoryException
				(decode(""));

		try {
			SmartCardObject[] smartCardObjects = 
				this.smartCard.getPrivateKeys(alias);
			if(smartCardObjects == null || smartCardObjects.length == 0)
				return null;
				
			// Zero keys give null, and exactly one is wrapped. More than one is ambiguous and is
			// rejected with an exception, which the catch rethrows with its message.
			if(smartCardObjects.length == 1) 
			{
				privateKey = new SmartcardRSAPrivateKey(
					smartCardObjects[0].getPKCS11Object());
			}else{
				throw new RepositoryException
					(decode(""));
			}

		}catch(Exception e) {
			throw new RepositoryException
				(e.getMessage());
		}
		return privateKey;
	}

	public KeyPair getKeyPair(byte[] alias)
		throws RepositoryException
	{
		// getPrivateKey throws while closed; when it returns null, the getPublicKey call below
		// throws, and the catch turns that into null.
		PrivateKey privateKey = this.getPrivateKey(alias);
		SmartcardRSAPrivateKey smartcardPrivateKey = 
			(SmartcardRSAPrivateKey)privateKey;
		PublicKey publicKey = null;

		try {
			publicKey = smartcardPrivateKey.getPublicKey();
			if(privateKey == null || publicKey == null)
				return (null);

		}catch(Exception e) {
			return (null);
		}
		return (new KeyPair(publicKey, privateKey));
	}

	public PublicKey getPublicKey(byte[] alias)
		throws RepositoryException
	{
		try {
			// While closed, the public key is read from the card's public-key objects; once logged
			// in, it is derived from the private key handle instead. Any failure in either path
			// returns null.
			if(closed) {
				PublicKey publicKey = null;

				SmartCardObject[] smartCardObjects =
					this.smartCard.getPublicKeys(alias);

				if(smartCardObjects == null || smartCardObjects.length == 0)
					return null;

				if(smartCardObjects.length == 1) 
				{
					publicKey =
						smartCardObjects[0].toRSAPublicKey();

				}else{
					throw new RepositoryException
						(decode(""));
				}
				return publicKey;
			}
			SmartcardRSAPrivateKey smartcardRSAPrivateKey = (SmartcardRSAPrivateKey)
				this.getPrivateKey(alias);

			PublicKey publicKey = smartcardRSAPrivateKey.getPublicKey();

			if(publicKey == null)
				return (null);

			return (publicKey);

		}catch(Exception e) {
			return (null);
		}
		
	}

	public void storePrivateKey(byte[] alias, PrivateKey privateKey, X509Certificate[] chain)
		throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		try {
			// Both keys are re-encoded into IAIK RSA types before saving. The private key is
			// written first, because storeCertificateChain below requires one under the alias.
			aliasCache = null;
			RSAPublicKey publicKey = new RSAPublicKey
				(chain[0].getPublicKey().getEncoded());

			RSAPrivateKey rsaPrivateKey = new RSAPrivateKey
				(privateKey.getEncoded());

			this.smartCard.saveRSAPrivateKey(rsaPrivateKey, alias);
			this.smartCard.saveRSAPublicKey(publicKey, alias);

			// A leaf whose subject equals Repository.emptyName only supplies the public key, and
			// no certificate is stored for it.
			if(!chain[0].getSubjectDN().equals(Repository.emptyName))
				this.storeCertificateChain(alias, chain);

		} catch(CTException e) {
			throw new RepositoryException
				(decode(""));
		}catch(InvalidKeyException e) {
			throw new RepositoryException
				(decode(""));
		}catch(Exception e) {
			throw new RepositoryException
				(decode(""));
		}
	}

	public void deletePrivateKey(byte[] alias)
		throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		try {
			// Removes every object under the alias, then the chain blob stored as data.
			this.smartCard.deleteObjects(alias);
			this.smartCard.deleteData(alias,decode(""));
			aliasCache = null;

		}catch(Exception e) {
			throw new RepositoryException(e.toString());
		}
	}

	public boolean isKeyEntry(byte[] alias)
		throws RepositoryException
	{
		try {
			SmartCardObject[] smartCardObjects = this.smartCard.getPrivateKeys(alias);

			return (smartCardObjects != null && smartCardObjects.length != 0);

		}catch(Exception e) {
			throw new RepositoryException(e.getMessage());
		}
	
	}

	public void changePassword(String oldPassword, String newPassword)
		throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));

		try {
			// The PIN change is done by the card itself, using the repository password as the old
			// and new PIN.
			this.smartCard.changePIN(oldPassword,newPassword);

		}catch(Exception e) {
			throw new RepositoryException
				(decode("")+e.getMessage());
		}
	}

	public boolean isOpened(boolean checkLogin)
	{
		boolean isOpened = false;

		try {            
			if(checkLogin) {
					// With checkLogin, an open session without a login counts as not opened; any
					// error counts as not opened.
					isOpened = this.smartCard.isOpened() &&
						 this.smartCard.isLogined();
			}else {
				isOpened = this.smartCard.isOpened();
			}
					
		}catch(Exception e) {
		    return (false);
		}
		return isOpened;
	}

	public void open() throws RepositoryException
	{
		try {
			// Opens the card without logging in and leaves closed set, so it only enables the
			// methods that do not check the flag.
			this.smartCard.open(false, true);

		}catch(Exception e) {
			throw new RepositoryException
				(decode("")+e.getMessage());
		}
		
	}

	public void open(String password) throws RepositoryException
  	{
    	try {
		try {
			// An error here is ignored so that login is still attempted, for example when a
			// session is already open.
			this.smartCard.open(false, true);
		}catch(PKCS11Exception e) {
			// ignored
		}

		this.smartCard.login(password);
      		// The flag clears only after login succeeds; on any failure the card is closed again
      		// and the flag stays set.
      		closed = false;

	} catch(Exception e) {
		try {
			this.smartCard.close();
		} catch(PKCS11Exception pkcs_ex) {
			// ignored
		}
		throw new RepositoryException
			(decode("")+e.getMessage());
	}
  }

	public void close()
	{
		try {
			// Logout and close errors are each ignored, so the flag always ends set and both steps
			// are always attempted.
			this.smartCard.logout();
		} catch(PKCS11Exception e) {
			// ignored
		}

		try {
			this.smartCard.close();
		} catch(PKCS11Exception e) {
			// ignored
		}
		closed = true;
	}

	public SmartCard getSmartCard()
	{
		return (this.smartCard);
	}

	public String toString()
	{
		// Builds one block per card object. When reading an alias fails, the label is shown
		// instead, and any other error skips the rest of that object's block.
		String s = decode("");
		SmartCardObject[] smartCardObjects = null;

		try {
			smartCardObjects = this.smartCard.getObjects();

		}catch(Exception e) {
			// If the object list cannot be read at all, a fixed text is returned instead of
			// throwing.
			return (decode(""));
		}

		if(smartCardObjects != null) {
			for(int i=0;i<smartCardObjects.length;i++) {
				try {
					try {
						s += decode("")+
							new String(smartCardObjects[i].getAlias())+"\n";

					}catch(Exception e) {
						s += decode("")+smartCardObjects[i].getLabel()+"\n";
					}

					if(smartCardObjects[i].getClassType() == SmartCardObject.CERTIFICATE) {
						X509Certificate certificate =
							smartCardObjects[i].toX509Certificate();

						s += decode("")+certificate.getSubjectDN()+
							decode("")+certificate.getSerialNumber();
					}

					if(smartCardObjects[i].getClassType() == SmartCardObject.PRIVATE_KEY)
						s += decode("")+smartCardObjects[i].getModulusBits();

					if(smartCardObjects[i].getClassType() == SmartCardObject.PUBLIC_KEY)
						s += decode("")+smartCardObjects[i].getModulusBits();

					if(smartCardObjects[i].getClassType() == SmartCardObject.DATA){
						s += decode("")+smartCardObjects[i].getApplication();
					}
					s += "\n";

				} catch(Exception e) { continue; }
			}
		}
		return (s);
	}

	public void deleteAll() throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));
		try {
			// Removes every object on the card, not just one alias.
			this.smartCard.deleteObjects();
			aliasCache = null;
		}catch(Exception e) {
			throw new RepositoryException
				(decode(""));
		}
	}

	public PrivateKey[] getPrivateKeys(byte[] alias)
		throws RepositoryException
	{
		if(closed)
			throw new RepositoryException
				(decode(""));
		try {
			SmartCardObject[] smartCardObjects = 
				this.smartCard.getPrivateKeys(alias);
			// Unlike getPrivateKey, this accepts any number of keys under the alias and wraps each
			// one.
			PrivateKey[] privateKeys = 
				new PrivateKey[smartCardObjects.length];

			for(short i=0; i<smartCardObjects.length; i++) {
				privateKeys[i] = new SmartcardRSAPrivateKey
					(smartCardObjects[i].getPKCS11Object());
			}
		return (privateKeys);

		}catch(Exception e) {
			throw new RepositoryException
				(decode(""));
		}
	}

	public AlgorithmID getSignatureAlgorithm()
	{
		return createSignatureAlgorithm(decode(""));
	}

	AlgorithmID createSignatureAlgorithm(String oid)
	{
		// Only the recognised OIDs produce a card-backed algorithm; any other OID returns null.
		if(oid.equals(decode(""))) {
			return new SmartcardAlgorithmId(this,decode(""),
				decode(""),decode(""));

		} else if(oid.equals(decode("")) ||
			oid.equals(decode(""))) {
				return new SmartcardAlgorithmId
					(this,decode(""),
						decode(""),decode(""));

			}
		return null;
	}

	// XOR cipher over a repeating five-value key, used for the class's string constants
	private static String decode(String s)
	{
		// XOR with the same key is its own inverse, so decoding an encoded string returns the
		// input, and the length never changes; for example, the character at index 7 uses key
		// position 7 % 5 = 2, so it is XORed with 102.
		char[] chars = s.toCharArray();

		for(int i=0;i<chars.length;i++) {
			int key;
			switch(i % 5) {
				case 0:
					key = 105;
					break;
				case 1:
					key = 72;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 94;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars);
	}
}
