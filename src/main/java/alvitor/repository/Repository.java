package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 * This class is the abstract basis for all credential repositories. Any class inheriting from Repository
 * is responsible for providing storage for public and private keys and X509 Certificates.
 * The methods of this class can be used to store keys and certificates, retrieve and manage keys
 * and certificate chains.
 * <p>All repository implementations store entries under an alias. New aliases for encryption and signature
 * keys are built from a configured prefix followed by the number of aliases already starting with that prefix,
 * raised until the alias is not in use.
 */
public abstract class Repository implements RepositoryConstants
{
    /**
   * True if DEBUG mode is turned on. Caught exceptions and debug messages are printed
   */
	private static boolean debugMode = false;

    /**
     * The alias prefix for encryption keys, read from the configuration
     * @see #isValidForEncryption
     */
	public String ENCRYPTION_ALIAS;
    /**
     * The alias prefix for pending encryption keys. This alias is used to store newly generated encryption keys
     * @see #generateKeyPair
     */
    public String PENDING_ENCRYPTION_ALIAS;

    /**
     * The alias prefix for signature keys, read from the configuration
     * @see #isValidForSignature
     */
    public String SIGNATURE_ALIAS;
	/**
   * The alias prefix for pending signature keys. This alias is used to store newly generated signature keys
   * @see #generateKeyPair
   */
	public String PENDING_SIGNATURE_ALIAS;

    /**
     * The alias to access the CA certificate
     */
    public String CA_ALIAS;

    private String signatureAlgorithm;
    private int signatureKeySize;
    private String encryptionAlgorithm;
    private int encryptionKeySize;
    private boolean[] signatureKeyUsage;
    private boolean signatureKeyUsageExact;
    private boolean[] encryptionKeyUsage;
    private boolean encryptionKeyUsageExact;
    private boolean[] caKeyUsage;
    private boolean caKeyUsageExact;

    /**
     * Subject and issuer name of the placeholder certificate stored with newly generated keys
     */
    static Name emptyName = new Name();

    static
    {
        emptyName.addRDN(ObjectID.country, decode(""));
        emptyName.addRDN(ObjectID.locality, decode(""));
        emptyName.addRDN(ObjectID.organization, decode(""));
        emptyName.addRDN(ObjectID.organizationalUnit, decode(""));
        emptyName.addRDN(ObjectID.commonName, decode(""));
    }

    /**
     * This constructor uses a RepositoryProperties object to initialise a subclass.
     * @param props a configuration backed up by a {@link RepositoryProperties} object
     * @throws RepositoryException if the subclass could not be initialised
     */
    Repository(RepositoryProperties props) throws RepositoryException
    {
        configure(props);
    }

    /**
     * This constructor uses an InputStream as configuration instead of a RepositoryProperties object to initialise a subclass.
     * @param configFileName a stream containing the configuration
     * @throws RepositoryException if the subclass could not be initialised
     */
    Repository(InputStream configFileName) throws RepositoryException
    {
        try
        {
            RepositoryProperties props = new RepositoryProperties();
            props.load(configFileName);
            configure(props);
        }
        catch (IOException ex)
        {
            logException(ex);
            throw new RepositoryException(decode(""));
        }
    }

    /**
     * Configuration method to initialise all private members from a configuration object
     * @param props a configuration backed up by a {@link RepositoryProperties} object
     * @throws RepositoryException if the subclass could not be initialised
     */
	void configure(RepositoryProperties props) throws RepositoryException
    {
        //aliases
        ENCRYPTION_ALIAS = props.getProperty(decode(""));
        if (ENCRYPTION_ALIAS == null || ENCRYPTION_ALIAS.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        PENDING_ENCRYPTION_ALIAS = props.getProperty(decode(""));
        if (PENDING_ENCRYPTION_ALIAS == null || PENDING_ENCRYPTION_ALIAS.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        SIGNATURE_ALIAS = props.getProperty(decode(""));
        if (SIGNATURE_ALIAS == null || SIGNATURE_ALIAS.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        PENDING_SIGNATURE_ALIAS = props.getProperty(decode(""));
        if (PENDING_SIGNATURE_ALIAS == null || PENDING_SIGNATURE_ALIAS.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        CA_ALIAS = props.getProperty(decode(""));
        if (CA_ALIAS == null || CA_ALIAS.length() == 0)
            throw new RepositoryException(decode("") + decode(""));

        //key algorithms and sizes
        signatureAlgorithm = props.getProperty(decode(""));
        if (signatureAlgorithm == null || signatureAlgorithm.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        signatureKeySize = props.getIntProperty(decode(""), 0);
        if (signatureKeySize == 0)
            throw new RepositoryException(decode("") + decode(""));
        encryptionAlgorithm = props.getProperty(decode(""));
        if (encryptionAlgorithm == null || encryptionAlgorithm.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        encryptionKeySize = props.getIntProperty(decode(""), 0);
        if (encryptionKeySize == 0)
            throw new RepositoryException(decode("") + decode(""));

        //key usage
        String s_keyUsage = props.getProperty(decode(""));
        if (s_keyUsage == null || s_keyUsage.length() == 0)
            throw new RepositoryException(decode("") + decode(""));
        encryptionKeyUsage = parseKeyUsage(s_keyUsage);
        encryptionKeyUsageExact = props.getBooleanProperty(decode(""), false);
        s_keyUsage = props.getProperty(decode(""));
        if (s_keyUsage == null || s_keyUsage.length() == 0)
            throw new RepositoryException(String.valueOf(signatureKeyUsage) + decode(""));
        signatureKeyUsage = parseKeyUsage(s_keyUsage);
        signatureKeyUsageExact = props.getBooleanProperty(decode(""), false);
        s_keyUsage = props.getProperty(decode(""));
        if (s_keyUsage == null || s_keyUsage.length() == 0)
            throw new RepositoryException(String.valueOf(caKeyUsage) + decode(""));
        caKeyUsage = parseKeyUsage(s_keyUsage);
        caKeyUsageExact = props.getBooleanProperty(decode(""), false);
    }

    private boolean[] parseKeyUsage(String s_keyUsage)
    {
        boolean[] usage = new boolean[KEY_USAGE_ARRAY_LENGTH];
        for (short i = 0; i < KEY_USAGE_ARRAY_LENGTH; i++)
        {
            try
            {
                if (Character.getNumericValue(s_keyUsage.charAt(i)) == 1)
                    usage[i] = true;
                else
                    usage[i] = false;
            }
            catch (Throwable ex)
            {
                usage[i] = false;
            }
        }
        return usage;
    }

    /**
     * Imports a PKCS12 object into the repository under the alias given. The PKCS12 object may contain more certificates
     * than the certificate of the private key. All certificates inside are imported.
     * @param p12 a PKCS12 object containing private key and corresponding certificate chain
     * @param p12Password the password used to decrypt the PKCS12 object
     * @param alias the alias for accessing the imported certificate chain and private key
     * @throws RepositoryException if the data can not be imported
     */
	public void importPKCS12(PKCS12 p12, String p12Password, byte[] alias) throws RepositoryException
    {
        try
        {
            p12.decrypt(p12Password.toCharArray());
            PrivateKey key = p12.getKeyBag().getPrivateKey();
            X509Certificate[] certs = CertificateBag.getCertificates(p12.getCertificateBags());
            certs = Util.sortCertificateChain(certs);
            storePrivateKey(alias, key, certs);
        }
        catch (PKCSException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
        catch (CTException  ex)
        {
            logException(ex);
            throw new RepositoryException(decode(""));
        }
    }

    /**
     * This method mimicks {@link #importPKCS12(PKCS12,String,byte[])} but accepts an InputStream. The
     * InputStream must contain data in the form of a PKCS12 file format.
     * @param p12Stream an InputStream object containing private key and corresponding certificate chain in PKCS12 format
     * @param p12Password the password used to decrypt the PKCS12 object
     * @param alias the alias for accessing the imported certificate chain and private key
     * @throws RepositoryException if the data can not be imported
     */
	public void importPKCS12(InputStream p12Stream, String p12Password, byte[] alias) throws RepositoryException
    {
    	try
        {
            PKCS12 p12 = new PKCS12(p12Stream);
            p12.decrypt(p12Password.toCharArray());
            PrivateKey key = p12.getKeyBag().getPrivateKey();
            X509Certificate[] certs = CertificateBag.getCertificates(p12.getCertificateBags());
            certs = Util.sortCertificateChain(certs);
            storePrivateKey(alias, key, certs);
        }
        catch (IOException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
        catch (PKCSException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
        catch (CTException  ex)
        {
            logException(ex);
            throw new RepositoryException(decode(""));
        }
    }

    /**
     * Exports all data stored under the given alias to a pkcs12 format object
     * @param alias the alias under which the values are stored
     * @throws RepositoryException if the data can not be exported
     * @return a PKCS12 object describing the values under the given alias
     */
	public PKCS12 exportPKCS12(byte[] alias) throws RepositoryException
    {
        try
        {
            PrivateKey key = getPrivateKey(alias);
            X509Certificate[] certs = getX509CertificateChain(alias);
            if (certs == null)
                throw new RepositoryException(decode(""));
            try
            {
                certs = Util.sortCertificateChain(certs);
            }
            catch (CTException ex)
            {
                //just write them out the way they are
            }

            String subjectAlias = new String(alias);
            byte[] aliasBytes = alias;
            String friendlyName = certs[0].getSubjectDN().toString();
            KeyBag keyBag = new KeyBag(key, subjectAlias, aliasBytes);
            CertificateBag[] certBags = new CertificateBag[certs.length];
            certBags[0] = new CertificateBag(certs[0], friendlyName, aliasBytes);
            for (int i = 1; i < certs.length; i++)
            {
                certBags[i] = new CertificateBag(certs[i]);
            }
            return new PKCS12(keyBag, certBags);
        }
        catch (PKCSException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
    }

    /**
     * Exports all data stored under the given alias in pkcs12 format to the given stream
     * @param alias the alias under which the values are stored
     * @throws RepositoryException if the data can not be exported
     * @param p12OutputStream the OutputStream the PKCS12 object will be written to
     * @param p12Password the password used to encrypt the PKCS12 object
     */
	public void exportPKCS12(byte[] alias, OutputStream p12OutputStream, String p12Password)
        throws RepositoryException
    {
    	try
        {
            PrivateKey key = getPrivateKey(alias);
            X509Certificate[] certs = getX509CertificateChain(alias);
            if (certs == null)
                throw new RepositoryException(decode(""));
            try
            {
                certs = Util.sortCertificateChain(certs);
            }
            catch (CTException ex)
            {
                //just write them out the way they are
            }

            String subjectAlias = new String(alias);
            byte[] aliasBytes = alias;
            String friendlyName = certs[0].getSubjectDN().toString();
            KeyBag keyBag = new KeyBag(key, subjectAlias, aliasBytes);
            CertificateBag[] certBags = new CertificateBag[certs.length];
            certBags[0] = new CertificateBag(certs[0], friendlyName, aliasBytes);
            for (int i = 1; i < certs.length; i++)
            {
                certBags[i] = new CertificateBag(certs[i]);
            }
            PKCS12 p12 = new PKCS12(keyBag, certBags);
            p12.encrypt(p12Password.toCharArray());
            p12.writeTo(p12OutputStream);
        }
        catch (IOException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
        catch (PKCSException ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
    }

    /**
     * Determines if the given key usage Object is valid for signing tasks
     * @param keyUsage an Object from the type {@link X509Certificate#getKeyUsage}
     * @return true if keyUsage can be used for signing
     */
    public boolean isValidForSignature(boolean[] keyUsage)
    {
        return matchesKeyUsage(keyUsage, signatureKeyUsage, signatureKeyUsageExact);
    }

    /**
     * Determines if the given key usage Object is valid for encryption tasks
     * @param keyUsage an Object from the type {@link X509Certificate#getKeyUsage}
     * @return true if keyUsage can be used for encryption
     */
	public boolean isValidForEncryption(boolean[] keyUsage)
    {
        return matchesKeyUsage(keyUsage, encryptionKeyUsage, encryptionKeyUsageExact);
    }

    /**
     * Determines if the given key usage Object is valid for CA tasks
     * @param keyUsage an Object from the type {@link X509Certificate#getKeyUsage}
     * @return true if keyUsage is valid for CA purposes
     */
	public boolean isValidCA(boolean[] keyUsage)
    {
        return matchesKeyUsage(keyUsage, caKeyUsage, caKeyUsageExact);
    }

    private boolean matchesKeyUsage(boolean[] usage, boolean[] template, boolean exact)
    {
        if ((usage == null && exact))
            return false;
        if (usage == null && !exact)
            usage = new boolean[]{false, false, false, false, false, false, false, false, false};
        boolean isValid = true;
        for (short i = 0; i < KEY_USAGE_ARRAY_LENGTH; i++)
        {
            if (exact)
            {
                isValid = isValid && template[i] == usage[i];
            }
            else
            {
                isValid = isValid && (template[i] && usage[i]) == template[i];
            }
        }
        return isValid;
    }

    /**
	 * Searches for an alias associated with a certificate using the search parameters
	 * given. The method will search all certificates associated with all aliases to
     * get a match.
	 * @param caName the name of the CA
	 * @param serial the certificate's serial number
	 * @return the repository alias of the certificate or null if no such certificate has been found
	 */
	public byte[] findAlias(Name caName, BigInteger serial)
	{
		try
		{
			Enumeration aliases = aliases();
			byte[] found = null;
			while (aliases.hasMoreElements())
			{
				found = (byte[])aliases.nextElement();
				Certificate cert = getCertificate(found);
                if (cert != null)
                {
                    try
                    {
                        X509Certificate x509Cert = new X509Certificate(cert.getEncoded());
                        if (x509Cert.getIssuerDN().equals(caName) && x509Cert.getSerialNumber().equals(serial))
                            return found;
                    }
                    catch (CertificateException ex)
                    {}
                }
			}
			return null;
		}
		catch (RepositoryException ex)
		{
            logException(ex);
			return null;
		}
	}

    /**
     * Searches for an alias whose public key equals the given key. The method will search
     * all aliases to get a match.
     * @param key the key to be used for the search
     * @return the repository alias of the key or null if no such key has been found
     */
    public byte[] findAlias(PublicKey key)
    {
        try
        {
            Enumeration aliases = aliases();
            byte[] found = null;
            while (aliases.hasMoreElements())
            {
                found = (byte[])aliases.nextElement();
                try
                {
                    PublicKey aliasKey = getPublicKey(found);
                    if (aliasKey != null && aliasKey.equals(key))
                        return found;
                }
                catch (RepositoryException ex)
                {
                    // just go on
                }
            }
            return null;
        }
        catch (RepositoryException ex)
        {
            logException(ex);
            return null;
        }
    }

    private int countAliasesWithPrefix(String prefix) throws RepositoryException
    {
        int nr = 0;
        try
        {
            Enumeration aliases = aliases();
            byte[] found = null;
            while (aliases.hasMoreElements())
            {
                found = (byte[])aliases.nextElement();
                String name = new String(found);
                if (name.startsWith(prefix))
                    nr++;
            }
            return nr;
        }
        catch(Exception ex)
        {
            logException(ex);
            throw new RepositoryException(decode("") + ex.getMessage());
        }
    }
    
    private byte[] pendingAliasBytes(int aliasID) throws RepositoryException
    {
    	int nr = 0;
    	String pendingAlias = null;
    	switch (aliasID)
    	{
            case ENCRYPTION:
            	pendingAlias = PENDING_ENCRYPTION_ALIAS;
                nr = countAliasesWithPrefix(PENDING_ENCRYPTION_ALIAS);
                break;
            case SIGNATURE:
            	pendingAlias = PENDING_SIGNATURE_ALIAS;
                nr = countAliasesWithPrefix(PENDING_SIGNATURE_ALIAS);
                break;
            default:
                throw new RepositoryException(decode(""));
    	}
    	while (containsAlias((pendingAlias + nr).getBytes()))
    		nr++;
    	return (pendingAlias + nr).getBytes();
    }

    private byte[] aliasBytes(int aliasID) throws RepositoryException
    {
        int nr = 0;
        String aliasPrefix = null;
        switch (aliasID)
        {
            case ENCRYPTION:
            	aliasPrefix = ENCRYPTION_ALIAS;
                nr = countAliasesWithPrefix(ENCRYPTION_ALIAS);
                break;
            case SIGNATURE:
            	aliasPrefix = SIGNATURE_ALIAS;
                nr = countAliasesWithPrefix(SIGNATURE_ALIAS);
                break;
            default:
                throw new RepositoryException(decode(""));
        }
        while (containsAlias((aliasPrefix + nr).getBytes()))
            nr++;
        return (aliasPrefix + nr).getBytes();
    }

	/**
	 * Returns the encryption certificate stored under the given alias if it's key usage allows for encryption. Null is
     * returned if the certificate could not be found or is not fit for the purpose
	 * @param alias the alias used to access the certificate
	 * @return the certificate or null if no encryption certificate could be found
	 * @throws RepositoryException if the certificate can be found under the given alias but
     * the certificate could not be read correctly
	 */
	public X509Certificate getEncryptionCertificate(byte[] alias) throws RepositoryException
	{
		X509Certificate x509Cert = getX509Certificate(alias);
		if (x509Cert == null)
			return null;
        if (!isValidForEncryption(x509Cert.getKeyUsage()))
        	return null;
		return x509Cert;
	}

	/**
	 * Returns the signature certificate stored under the given alias if it's key usage allows for signing.
     * Null is returned if the certificate could not be found or is not fit for the purpose
	 * @param alias the alias used to access the certificate
	 * @return the certificate or null
	 * @throws RepositoryException if the certificate can be found under the given alias but
     * the certificate could not be read correctly
	 */
	public X509Certificate getSignatureCertificate(byte[] alias) throws RepositoryException
	{
		X509Certificate x509Cert = getX509Certificate(alias);
		if (x509Cert == null)
			return null;
        if (!isValidForSignature(x509Cert.getKeyUsage()))
        	return null;
		return x509Cert;
	}

	/**
	 * Returns the encryption certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerial the certificate's serial number
	 * @return the certificate or null if no encryption certificate could be found
	 */
	public X509Certificate getEncryptionCertificate(Name caName, BigInteger certSerial) throws RepositoryException
	{
		X509Certificate x509Cert = getX509Certificate(caName, certSerial);
		if (x509Cert == null)
			return null;
        if (!isValidForEncryption(x509Cert.getKeyUsage()))
        	return null;
		return x509Cert;
	}

	/**
	 * Returns the signature certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerial the certificate's serial number
	 * @return the certificate or null if no signature certificate could be found
	 */
	public X509Certificate getSignatureCertificate(Name caName, BigInteger certSerial) throws RepositoryException
	{
		X509Certificate x509Cert = getX509Certificate(caName, certSerial);
		if (x509Cert == null)
			return null;
        if (!isValidForSignature(x509Cert.getKeyUsage()))
        	return null;
		return x509Cert;
	}

    /**
     * Returns the CA certificate stored under the alias given by {@link Repository#CA_ALIAS}.
     * @return the CA's certificate or null if none is stored or its key usage is not valid for a CA
     * @throws RepositoryException if the certificate could not be read
     */
    public X509Certificate getCACertificate() throws RepositoryException
    {
        try
        {
            Certificate cert = getCertificate(CA_ALIAS.getBytes());
            if (cert == null)
                return null;
            X509Certificate xcert = new X509Certificate(cert.getEncoded());
            if (!isValidCA(xcert.getKeyUsage()))
                return null;
            return xcert;
        }
        catch (Exception ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
    }

    /**
     * Stores the given certificate as CA certificate under the {@link Repository#CA_ALIAS} alias
     * @param crt the certificate to store
     * @throws RepositoryException if an error occured
     */
    public void storeCACertificate(X509Certificate crt) throws RepositoryException
    {
        try
        {
            storeCertificate(CA_ALIAS.getBytes(), crt);
        }
        catch (RepositoryException ex)
        {
            logException(ex);
            throw new RepositoryException(decode("") + ex.getMessage());
        }
    }

    /**
	 * Returns all certificates in the chain under the given alias as X509Certificate objects
	 * @param alias - the alias of the chain
	 * @return an X509Certificate array containing all X509Certificates in the chain or null if no chain could be found
	 * @throws RepositoryException if the certificate can be found under the given alias but
     * the certificate chain could not be read correctly
	 */
	public X509Certificate[] getX509CertificateChain(byte[] alias) throws RepositoryException
	{
		try
		{
            Certificate[] chain = getCertificateChain(alias);
			if (chain != null && chain.length != 0)
			{
				X509Certificate[] x509Chain = iaik.utils.Util.convertCertificateChain(chain);
				try
				{
					x509Chain = Util.sortCertificateChain(x509Chain);
				}
				catch (CTException ex)
				{
					// ignore
				}
				//check if only the placeholder certificate is inside
				if (x509Chain[0].getSubjectDN().equals(emptyName))
					return null;
				return x509Chain;
			}
			return null;
		}
		catch (CertificateException ex)
		{
            logException(ex);
			throw new RepositoryException(ex.getMessage());
		}
	}

	/**
	 * Returns all certificates in the chain of the certificate issued by the given CA with the given serial number.
	 * @param caName the name of the CA
	 * @param serial the certificate's serial number
	 * @return the certificate chain or null if none could be found
     * @throws RepositoryException if the certificate can be found but the
     * certificate chain could not be read correctly
	 */
	public X509Certificate[] getX509CertificateChain(Name caName, BigInteger serial) throws RepositoryException
	{
		byte[] alias = findAlias(caName, serial);
		if (alias == null)
			return null;
		return getX509CertificateChain(alias);
	}

    /**
     * Returns the certificate stored under the given alias
     * @param alias the alias the certificate is stored under
     * @return an X509Certificate or null if no certificate exists under this alias
     * @throws RepositoryException if the certificate can be found under the given alias but
     * the certificate could not be read correctly
     */
	public X509Certificate getX509Certificate(byte[] alias) throws RepositoryException
	{
		try
		{
            Certificate cert = getCertificate(alias);
			if (cert == null)
				return null;
			X509Certificate xcert = new X509Certificate(cert.getEncoded());
			//check if only the placeholder certificate is inside
			if (xcert.getSubjectDN().equals(emptyName))
				return null;
			return xcert;
		}
		catch (CertificateException ex)
		{
            logException(ex);
			throw new RepositoryException(ex.getMessage());
		}
	}

	/**
	 * Returns the certificate issued by the given CA with the given serial number
	 * @param caName the name of the CA
	 * @param certSerial the certificate's serial number
	 * @return the matching X509Certificate or null
	 */
	public X509Certificate getX509Certificate(Name caName, BigInteger certSerial) throws RepositoryException
	{
		byte[] alias = findAlias(caName, certSerial);
		if (alias == null)
			return null;
		return getX509Certificate(alias);
	}

    /**
     * Returns the key size associated with the given parameter
     * @param aliasID 0 for encryption or 1 for signature
     * @throws RepositoryException if the parameter is not one of these values
     * @return the keysize assigned to the given alias
     */
    int getKeySize(int aliasID) throws RepositoryException
    {
    	switch (aliasID)
		{
    		case ENCRYPTION: return encryptionKeySize;
    		case SIGNATURE: return signatureKeySize;
    		default:
                throw new RepositoryException(decode(""));
    	}
    }

    /**
     * Returns the key algorithm associated with the given parameter
     * @param aliasID 0 for encryption or 1 for signature
     * @throws RepositoryException if the parameter is not one of these values
     * @return the key algorithm assigned to the given alias
     */
    String getKeyAlgorithm(int aliasID) throws RepositoryException
    {
        switch (aliasID)
        {
    	    case ENCRYPTION: return encryptionAlgorithm;
    	    case SIGNATURE: return signatureAlgorithm;
            default:
                throw new RepositoryException(decode(""));
        }
    }

    /**
	 * Returns the decryption key stored under the given alias if the certificate with the same
     * alias points to a valid encryption key
	 * @param alias the alias used to access the certificate
	 * @return a PrivateKey or null if no valid decryption key could be found
	 */
	public PrivateKey getDecryptionKey(byte[] alias) throws RepositoryException
	{
		X509Certificate x509Cert = getEncryptionCertificate(alias);
		if (x509Cert == null)
			return null;
		return getPrivateKey(alias);
	}

	/**
	 * Returns the decryption key belonging to the certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerialNr the certificate's serial number
	 * @return a PrivateKey or null if no matching encryption key could be found
	 */
	public PrivateKey getDecryptionKey(Name caName, BigInteger certSerialNr) throws RepositoryException
	{
		X509Certificate x509Cert = getEncryptionCertificate(caName, certSerialNr);
		if (x509Cert == null)
			return null;
		return getPrivateKey(caName, certSerialNr);
	}

	/**
	 * Returns the signature key stored under the given alias if the certificate with the same
     * alias points to a valid signature key
	 * @param alias the alias used to access the certificate
	 * @return a PrivateKey or null if no valid signature key could be found
	 */
	public PrivateKey getSignatureKey(byte[] alias) throws RepositoryException
	{
		X509Certificate x509Cert = getSignatureCertificate(alias);
		if (x509Cert == null)
			return null;
		return getPrivateKey(alias);
	}

	/**
	 * Returns the signature key belonging to the certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerialNr the certificate's serial number
	 * @return a PrivateKey or null if no matching signature key could be found
	 */
	public PrivateKey getSignatureKey(Name caName, BigInteger certSerialNr) throws RepositoryException
	{
		X509Certificate x509Cert = getSignatureCertificate(caName, certSerialNr);
		if (x509Cert == null)
			return null;
		return getPrivateKey(caName, certSerialNr);
	}

	/**
	 * Returns the public key stored under the alias parameter
	 * @param alias the name under which the PublicKey is stored
	 * @return the found PublicKey object or null if no key could be found
	 */
	public abstract PublicKey getPublicKey(byte[] alias) throws RepositoryException;

	/**
	 * Returns the keypair stored under the alias given as parameter
	 * @param alias the alias under which the KeyPair is stored
	 * @return a KeyPair object or null if no matching key could be found
	 */
	abstract public KeyPair getKeyPair(byte[] alias) throws RepositoryException;

	/**
	 * Returns the KeyPair belonging to the certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerialNr the certificate's serial number
	 * @return a KeyPair object or null if no matching key could be found
	 */
	public KeyPair getKeyPair(Name caName, BigInteger certSerialNr) throws RepositoryException
	{
		PrivateKey key = getPrivateKey(caName, certSerialNr);
		X509Certificate x509Cert = getX509Certificate(caName, certSerialNr);
		if (x509Cert == null)
			return null;
		PublicKey pubKey = x509Cert.getPublicKey();
		if (key != null && pubKey != null)
		{
			return new KeyPair(pubKey, key);
		}
		return null;
	}

	/**
	 * Returns the private key belonging to the certificate issued by the given CA with the given serial number
	 * @param caName name of the CA
	 * @param certSerialNr the certificate's serial number
	 * @return a PrivateKey object or null if no matching PrivateKey could be found
	 */
	public PrivateKey getPrivateKey(Name caName, BigInteger certSerialNr) throws RepositoryException
	{
		byte[] alias = findAlias(caName, certSerialNr);
		if (alias == null)
			return null;
		return getPrivateKey(alias);
	}

	/**
	 * Generates a new keypair and stores the private key under a new pending alias, together with a
     * self-signed placeholder certificate.
	 * @param aliasID 0 for an encryption key or 1 for a signature key
     * @return the generated keypair
	 * @exception RepositoryException any implementation exceptions
	 */
	public KeyPair generateKeyPair(int aliasID) throws RepositoryException
	{
        return generateKeyPair(pendingAliasBytes(aliasID), getKeyAlgorithm(aliasID), getKeySize(aliasID));
	}

	/**
	 * Generates a new keypair and stores the private key into the repository together with a
     * self-signed placeholder certificate.
	 * @param alias a free alias to store the new key under
	 * @param algorithmOID the algorithm to backup the key pair
	 * @param keySize the size of the key 
	 * @return the generated keypair
	 * @exception RepositoryException any implementation exceptions
	 */
	public KeyPair generateKeyPair(byte[] alias, String algorithmOID, int keySize) throws RepositoryException
	{
			KeyPair kp = Util.newKeyPair(algorithmOID, keySize);
			storePrivateKey(alias, kp);
			return kp;
	}

    /**
     * Generates a new RSA keypair and stores the private key into the repository.
     * @param alias the alias the generated key should be stored under
     * @param keySize the key size of the generated key
     * @param secRandomPRNG passed on to {@link Util#newKeyPair(byte[], int)}
     * @return the generated KeyPair
     * @exception RepositoryException any implementation exceptions
     */
    public KeyPair generateRSAKeyPair(byte[] alias, byte[] secRandomPRNG, int keySize) throws RepositoryException
    {
        KeyPair kPair = Util.newKeyPair(secRandomPRNG, keySize);
        storePrivateKey(alias, kPair);
        return kPair;
    }

    /**
     * Moves a pending key entry to a new alias built from {@link #ENCRYPTION_ALIAS} or {@link #SIGNATURE_ALIAS}
     * and sets the given certificate chain for it. The private key entry is looked up by the public key of
     * the first certificate. If no such key entry exists, an exception is thrown
     * @param certs the certificate chain containing the public RSA key used to identify the private key
     * @param aliasID 0 for an encryption key or 1 for a signature key
     * @exception RepositoryException any implementation exceptions
     */
    public void updatePendingKeypair(int aliasID, X509Certificate[] certs) throws RepositoryException
    {
        byte[] sourceAlias = findAlias((RSAPublicKey)certs[0].getPublicKey());
        if (sourceAlias == null || !isKeyEntry(sourceAlias))
            throw new RepositoryException(decode(""));
        byte[] newAlias = aliasBytes(aliasID);
        updateKeyEntry(sourceAlias, newAlias, certs);
    }

    /**
     * Alternative method to {@link #updatePendingKeypair(int, iaik.x509.X509Certificate[])}. Behaviour is the same, but
     * this method stores the key under the alias given
     * @param newAlias the new alias to store the key under
     * @param certs the certificate chain containing the public RSA key used to identify the private key
     * @exception RepositoryException any implementation exceptions
     */
    public void  updatePendingKeypair(byte[] newAlias, X509Certificate[] certs) throws RepositoryException
    {
        byte[] sourceAlias = findAlias((RSAPublicKey)certs[0].getPublicKey());
        if (sourceAlias == null || !isKeyEntry(sourceAlias))
            throw new RepositoryException(decode(""));
        updateKeyEntry(sourceAlias, newAlias, certs);
    }

    /**
     * This method moves an existing key entry to a new alias and sets the certificate chain for it
     * @param oldAlias the alias of the existing entry
     * @param newAlias the name of the new entry
     * @param certs the certificate chain
     * @throws RepositoryException if an error occurs
     */
    abstract void updateKeyEntry(byte[] oldAlias, byte[] newAlias, X509Certificate[] certs) throws RepositoryException;

    /**
     * Stores a private key under the alias given, together with a self-signed placeholder certificate.
     * @param alias the name of the key
     * @param kp the key pair
     * @exception RepositoryException any implementation exceptions
     */
    public void  storePrivateKey(byte[] alias, KeyPair kp) throws RepositoryException
    {
        X509Certificate[] chain = new X509Certificate[1];
        try
        {
            chain[0] = createSelfSignedCertificate(kp, emptyName, null);
        }
        catch (Exception ex)
        {
            logException(ex);
            throw new RepositoryException(ex.getMessage());
        }
        storePrivateKey(alias, kp.getPrivate(), chain);
    } 

    private X509Certificate createSelfSignedCertificate(KeyPair keys, Name issuer, X509Extensions exts)
        throws RepositoryException
    {
    	X509Certificate certificate = new X509Certificate();
        certificate.setIssuerDN(issuer);
        certificate.setSubjectDN(issuer);
        certificate.setSerialNumber(new BigInteger(100, new Random()));
        GregorianCalendar cal = new GregorianCalendar();
        certificate.setValidNotBefore(cal.getTime());
        cal.add(GregorianCalendar.MONTH, 12);
        certificate.setValidNotAfter(cal.getTime());
	  	try
		{
	  		certificate.setPublicKey(keys.getPublic());
	  		if (exts != null)
	  		{
	  			Enumeration extEnum = exts.listExtensions();
	  			while (extEnum.hasMoreElements())
	  			{
	  				certificate.addExtension((V3Extension)extEnum.nextElement());
	  			}
	  		}
	  		certificate.sign(AlgorithmID.sha1WithRSAEncryption, keys.getPrivate());
		}
	  	catch (Exception ex)
		{
	  		logException(ex);
	  		throw new RepositoryException(decode("") + ex.getMessage());
		}
	  	return certificate;
    }

    /**
     * Returns all entries in the repository
     * @return an enumeration over all entries found
     * @exception RepositoryException implementation exceptions
     */
    public abstract Enumeration aliases() throws RepositoryException;

    /**
     * Checks if an entry exists under the given alias
     * @param alias the name of the entry to look for
     * @return true if the entry exist, else false
     * @exception RepositoryException implementation exceptions
     */
    public abstract boolean containsAlias(byte[] alias) throws RepositoryException;

    /**
     * Checks if the entry under the given alias is a certificate entry
     * @param alias the name of the entry to check
     * @return true if the entry exist and is a certificate entry, else false
     * @exception RepositoryException implementation exceptions
     */
    public abstract boolean isCertificateEntry(byte[] alias) throws RepositoryException;

    /**
     * Returns the certificate chain associated with the given alias.
     * @param alias the name of the entry to look for
     * @return the certificates from the repository or null if no certificates could be found
     * @exception RepositoryException implementation exceptions
     */
    abstract Certificate[] getCertificateChain(byte[] alias) throws RepositoryException;

    /**
     * Stores an existing certificate chain under the given alias.
     * @param alias the alias to use
     * @param chain the certificate chain
     * @exception RepositoryException implementation exceptions
     */
    public abstract void storeCertificateChain(byte[] alias, X509Certificate[] chain) throws RepositoryException;

    /**
     * Returns the certificate associated with the given alias
     * @param alias the name of the entry to look for
     * @return the certificate or null if no certificate is stored under the given alias
     * @exception RepositoryException implementation exceptions
     */
    abstract Certificate getCertificate(byte[] alias) throws RepositoryException;

    /**
     * Stores an existing X509Certificate under the given alias.
     * @param alias the name to use
     * @param x509Cert the certificate object to store
     * @exception RepositoryException implementation exceptions
     */
    public abstract void storeCertificate(byte[] alias, X509Certificate x509Cert) throws RepositoryException;

    /**
     * Deletes the certificate stored under the given alias.
     * @param alias the name of the entry to delete
     * @exception RepositoryException implementation exceptions
     */
    public abstract void deleteCertificate(byte[] alias) throws RepositoryException;

    /**
     * Returns the private key associated with the given alias
     * @param alias the alias name
     * @return the private key associated with the given alias, or null if the given alias does not exist or does not identify a key-related entry.
     * @exception RepositoryException implementation exceptions
     */
    public abstract PrivateKey getPrivateKey(byte[] alias) throws RepositoryException;

    /**
     * Stores a private key under the given alias, with the associated certificate chain.
     * @param alias the alias name
     * @param prvKey the key to store
     * @param chain the certificate chain
     * @exception RepositoryException implementation exceptions
     */
    public abstract void storePrivateKey(byte[] alias, PrivateKey prvKey, X509Certificate[] chain)
        throws RepositoryException;

    /**
     * Deletes the private key and linked certificates with the given alias.
     * @param alias the name of the entry to delete
     * @exception RepositoryException implementation exceptions
     */
    public abstract void deletePrivateKey(byte[] alias) throws RepositoryException;

    /**
     * Returns true if the entry identified by the given alias is a private key entry
     * @param alias the name of the entry to check
     * @return true if the entry identified by the given alias is a private key entry, else false
     * @exception RepositoryException implementation exceptions
     */
    public abstract boolean isKeyEntry(byte[] alias) throws RepositoryException;

    /**
     * True if the Repository implementation can be accessed
     * @param checkLogin if true, the repository must also have been opened with its password
     * @return true if the repository instance is open
     */
    public abstract boolean isOpened(boolean checkLogin);

    /**
     * Opens the repository with a default password.
     * @exception RepositoryException implementation exceptions
     */
    public abstract void open() throws RepositoryException;

    /**
     * Opens the repository with the given password.
     * @param password the password to secure the repository
     */
    public abstract void open(String password) throws RepositoryException;

    /**
     * Closes the repository, no further access is possible.
     */
    public abstract void close();

    /**
     * Changes the store and entry password.
     * @param oldPassword the old password.
     * @param newPassword the new password.
     * @exception RepositoryException implementation exceptions
     */
    public abstract void changePassword(String oldPassword, String newPassword) throws RepositoryException;

     /**
      * Returns the signature algorithm identifier to be used when signing internal created objects like a signed
      * PKCS#10 request.
      * @return the signature algorithm identifier to be used for signing
      */
     public abstract AlgorithmID getSignatureAlgorithm();

    /**
     * The toString() method gives a simple repository description as its string representation.
     * @return the String representation of the Repository instance
     */
    public abstract String toString();

    /**
     * Enables debug output: stack traces of caught exceptions and debug messages are printed.
     */
    public static void setDebugMode()
    {
    	debugMode = true;
    }

    /**
     * method to be called by classes in this package for logging output. will only put any output if
     * debugMode is enabled
     * @param ex the exception
     */
    void logException(Exception ex)
    {
    	if (debugMode)
    		ex.printStackTrace();
    }

    /**
     * method to be called by classes in this package for logging output. will only put any output if
     * debugMode is enabled
     * @param msg debug message
     */
    void debugLog(String msg)
    {
    	if (debugMode)
    		System.out.println(getClass().getName() + decode("") + msg);
    }

    // XOR-decodes an encoded string constant
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length == 1)
            checkEnd = 0;
        else
            checkEnd = 1;
        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                    return new String(chars);
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int pos = index;
            while (true)
            {
                char ch = target[pos];
                int key;
                switch (index % 5)
                {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 96;
                        break;
                    case 2:
                        key = 110;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 32;
                        break;
                }
                target[pos] = (char) (ch ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                pos = length;
            }
        }
    }

}
