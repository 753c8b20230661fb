package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  A repository for saving the private- and public-keys encoded via the PKCS#12
 * algorithms.
 * @see iaik.pkcs.pkcs12.PKCS12
 *
 */
public class Pkcs12Repository extends Repository
{
    private PKCS12 pkcs12;

    private CertificateBag certificateBags[];

    private KeyBag keyBag;

    private String path;

    private String password = null;

    /**
     * The Pkcs12Repository Constructor.
     * @param inStream an <tt>InputStream</tt> used to read content of a
     * repository from.
     * @param path The path and filename of the repository.
     * @throws RepositoryException
     */
    public Pkcs12Repository(InputStream inStream, String path)
    throws RepositoryException
    {
        super(inStream);
        this.path = path;
    }

    /**
     * The Pkcs12Repository Constructor.
     * @param properties A <tt>RepositoryProperties</tt> instance containing
     * propertys for instanciated repository objects.
     * @param path The path and filename of the repository.
     * @throws RepositoryException
     */
    public Pkcs12Repository(RepositoryProperties properties, String path)
        throws RepositoryException
    {
        super(properties);
        this.path = path;
    }

    /**
     * Lists all the alias names of this keystore.
     * @return <tt>Enumeration</tt> Enumeration of the key-alias names.
     */
    public Enumeration aliases() throws RepositoryException
    {
        Vector vector = new Vector();

        // should only be one!
        if(keyBag != null)
            vector.addElement(keyBag.getLocalKeyID());
        return vector.elements();
    }

    /**
     * Checks if a specific key-alias name belongs to this keystore.
     * @param alias The key-alias name, which is searched for
     * @return If a key with this name belongs to this keystore.
     */
    public boolean containsAlias(byte alias[]) throws RepositoryException
    {
        try
        {
            return Arrays.equals(certificateBags[0].getLocalKeyID(), alias) || Arrays.equals(keyBag.getLocalKeyID(), alias);
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Checks-Method, whether this entry is a certificate entry or not.
     * @param alias The key-alias name of an entry, which has to be checked.
     * @return Always <CODE>false</CODE> for this repository.
     */
    public boolean isCertificateEntry(byte alias[]) throws RepositoryException
    {
        return false;
    }

    /**
     * Gets a certificate chain of a specific user, identifierd by the keystore
     * alias name.
     * @param alias Specifies the certificate to be returnd.
     * @returns A certificate chain of a ceratin user.
     * @return Returns the Certificate chain of the certificate or NULL otherly.
     */
    Certificate[] getCertificateChain(byte alias[]) throws RepositoryException
    {
        try
        {
            if(!(new ByteArrayKey(alias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
                return null;
            return Util.sortCertificateChain(CertificateBag.getCertificates(certificateBags));
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Stores new certificate entry under the given key-alias name in this
     * keystore.
     * @param alias the key-alias name under which the certificate should be
     * stored.
     * @param certificateChain The certificate chain corresponding to this key.
     * The first certificate in the chain has to be the corresponding user
     * certificate.
     */
    public void storeCertificateChain(byte alias[],
                               X509Certificate certificateChain[])
    throws RepositoryException
    {
        if(!(new ByteArrayKey(alias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
            throw new RepositoryException(decodeString(""));
        else
        {
            storePrivateKey(alias, keyBag.getPrivateKey(), certificateChain);
            return;
        }
    }

    /**
     * Gets the certificate of a specific user from this key-alias name.
     * @param alias The entries key-alias name.
     * @returns The user's certificate.
     * @return Returns The user's certificate.
     */
    Certificate getCertificate(byte alias[]) throws RepositoryException
    {
        if(!(new ByteArrayKey(alias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
            return null;
        try
        {
            return certificateBags[0].getCertificate();
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Not supported by this repository; always throws.
     * @param alias A key-alias name to identify a certificate.
     *
     * @param ourCertificate A certificate, which should be stored.
     * @throws RepositoryException
     */
    public void storeCertificate(byte alias[], X509Certificate ourCertificate)
    throws RepositoryException
    {
        throw new RepositoryException(decodeString(""));
    }

    /**
     * Not supported by this repository; always throws.
     * @param alias The key-alias name of the entry, which should be deleted.
     */
    public void deleteCertificate(byte alias[]) throws RepositoryException
    {
        throw new RepositoryException(decodeString(""));
    }

    /**
     * Retrieves a private key of a certain user.
     * @param alias The key-alias name, identifying the private key.
     * @returns The private key to a given key-alias name.
     * @return Returns the private key belonging to the key-alias name. If the
     * key has been found and otherwise <CODE>null</CODE>.
     */
    public PrivateKey getPrivateKey(byte alias[]) throws RepositoryException
    {
        if(!(new ByteArrayKey(alias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
            return null;
        try
        {
            return keyBag.getPrivateKey();
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Stores a new private key.
     * @param alias The private key-alias name under which the key should be
     * stored.
     * @param privateKey The private key.
     * @param chain The certificate chain corresponding to this key. The first
     * certificate in the chain has to be the
     * corresponding public key to the private key.
     */
    public void storePrivateKey(byte alias[], PrivateKey privateKey,
                         X509Certificate chain[]) throws RepositoryException
    {
        try
        {
            try {
                chain = Util.sortCertificateChain(chain);
            }
            catch (CTException ce) {} // abort sort
            byte artificialKey[] = alias;
            keyBag = new KeyBag(privateKey, new String(alias), artificialKey);
            certificateBags = new CertificateBag[chain.length];
            certificateBags[0] = new CertificateBag(chain[0], new String(alias), artificialKey);
            for(int i = 1; i < chain.length; i++)
                certificateBags[i] = new CertificateBag(chain[i]);

            pkcs12 = new PKCS12(keyBag, certificateBags);
            pkcs12.encrypt(password.toCharArray());
            save();
            return;
        }
        catch(Exception exception)
        {
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Deletes a private key entry form the keystore.
     * @param alias The key-alias name of the key-entry, which should be deleted.
     */
    public void deletePrivateKey(byte alias[]) throws RepositoryException
    {
        try
        {
            if(!Arrays.equals(alias, keyBag.getLocalKeyID()))
                return;
            pkcs12 = null;
            certificateBags = null;
            keyBag = null;
            File file = new File(path);
            file.delete();
            file.createNewFile();
            return;
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Return a boolean value indicating whether the keystore entry referenced
     * by the alias is a key entry or not.
     * @param alias The key-alias name under which the desired key is stored.
     * @return Returns <CODE>true</CODE> if it is a key entry, <CODE>false</CODE>
     * otherwise.
     */
    public boolean isKeyEntry(byte alias[]) throws RepositoryException
    {
        return (new ByteArrayKey(alias)).equals(new ByteArrayKey(keyBag.getLocalKeyID()));
    }

    /**
     * Opens a new keystore.
     * @param passwd A password for protecting the access to keys.
     */
    public void openNew(String passwd) throws RepositoryException
    {
        if(passwd == null || passwd.equals(""))
            throw new RepositoryException(decodeString(""));
        File file = new File(path);
        if(file.exists())
            throw new RepositoryException(decodeString("") + path);
        try
        {
            password = passwd;
            pkcs12 = null;
            certificateBags = null;
            keyBag = null;
            file.createNewFile();
        }
        catch(Exception exception)
        {
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Opening without a password is not supported; always throws.
     */
    public void open() throws RepositoryException
    {
        throw new RepositoryException(decodeString(""));
    }

    public boolean isOpened(boolean checkLogin)
    {
        if(pkcs12 == null || certificateBags == null || keyBag == null)
            return false;
        return true;
    }

    /**
     * Opens an existing keystore.
     * @param passwd A password for accessing the keystore.
     */
    public void open(String passwd) throws RepositoryException
    {
        try
        {
            if(pkcs12 == null)
            {
                File file = new File(path);
                if(!file.exists())
                    throw new RepositoryException(decodeString("") + path);
                if(file.length() > 0)
                {
                    FileInputStream fileinputstream = new FileInputStream(file);
                    PKCS12 read = new PKCS12(fileinputstream);
                    fileinputstream.close();
                    read.decrypt(passwd.toCharArray());
                    pkcs12 = read;
                    certificateBags = pkcs12.getCertificateBags();
                    keyBag = pkcs12.getKeyBag();
                }
            }
            password = passwd;
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * Closes a keystore and throws away all datas loaded to it.
     */
    public void close()
    {
        pkcs12 = null;
        certificateBags = null;
        keyBag = null;
    }

    /**
     * Changes the password.
     * @param oldpw The previously set password.
     * @param newpw The new password.
     */
    public void changePassword(String oldpw, String newpw)
    throws RepositoryException
    {
        try
        {
            pkcs12.decrypt(oldpw.toCharArray());
            pkcs12.encrypt(newpw.toCharArray());
            save();
            password = newpw;
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    public AlgorithmID getSignatureAlgorithm()
    {
        return AlgorithmID.sha256WithRSAEncryption;
    }

    /**
     * Outputs a general structural information about the store, which
     * certificated are stored and algorithms used.
     */
    public String toString()
    {
        int i = RepositoryException.mode;
        String s = decodeString("");
        try
        {
            X509Certificate chain[] = getX509CertificateChain(keyBag.getLocalKeyID());
            if(i == 0)
            {
                if(chain == null)
                {
                    s += decodeString("");
                    if(i == 0)
                        return s;
                }
                s += decodeString("") + new String(keyBag.getLocalKeyID());
            }
            int j = 0;
            while(true)
            {
                if(j < chain.length)
                {
                    s += decodeString("") + chain[j].getSubjectDN() + decodeString("") + chain[j].getSerialNumber();
                    j++;
                    if(i != 0)
                        break;
                    continue;
                }
                Key key = getPrivateKey(keyBag.getLocalKeyID());
                s += decodeString("");
                s += key.getAlgorithm() + "\n";
                break;
            }
        }
        catch(Exception exception)
        {
            s = "";
        }
        return s;
    }

    /**
     * Saves the modified pkcs12 file to the hard disc.
     * @throws Exception
     */
    private void save()
        throws Exception
    {
        File file = new File(path);
        if(file.exists())
            file.delete();
        FileOutputStream fileoutputstream = new FileOutputStream(file);
        pkcs12.writeTo(fileoutputstream);
        fileoutputstream.close();
    }

    /**
     * Updates one already saved key.
     * @param existingAlias The already existing key-alias name.
     * @param newKeyAlias The new key-alias name of the alias, wich has to be
     * updated / modified.
     * @param chain The new certificate chain corresponding to this key. The
     * first
     * certificate in the chain has to be the
     * corresponding public key to the private key.
     * @throws RepositoryException
     */
    void updateKeyEntry(byte existingAlias[], byte newKeyAlias[],
                        X509Certificate chain[])
    throws RepositoryException
    {
        if(!(new ByteArrayKey(existingAlias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
            throw new RepositoryException(decodeString(""));
        else
        {
            storePrivateKey(newKeyAlias, keyBag.getPrivateKey(), chain);
            return;
        }
    }

    public java.security.KeyPair getKeyPair(byte keyAlias[]) throws RepositoryException
    {
        try
        {
            if(!(new ByteArrayKey(keyAlias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
                return null;
            {
                PrivateKey privateKey = keyBag.getPrivateKey();
                java.security.cert.Certificate certificate = certificateBags[0].getCertificate();
                java.security.PublicKey publicKey = certificate.getPublicKey();
                return new KeyPair(publicKey, privateKey);
            }
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    public java.security.PublicKey getPublicKey(byte keyAlias[]) throws RepositoryException
    {
        if(!(new ByteArrayKey(keyAlias)).equals(new ByteArrayKey(keyBag.getLocalKeyID())))
            return null;
        try
        {
            return certificateBags[0].getCertificate().getPublicKey();
        }
        catch(Exception exception)
        {
            logException(exception);
            throw new RepositoryException(exception.getMessage());
        }
    }

    /**
     * XORs every character with a repeating five-value key.
     */
    private static String decodeString(String keyString)
    {
        char data[] = keyString.toCharArray();
        int j = 0;
        while(j < data.length)
        {
            int mask;
            switch(j % 5)
            {
            case 0: // '\0'
                mask = 26;
                break;

            case 1:
                mask = 81;
                break;

            case 2: // '\002'
                mask = 63;
                break;

            case 3: // '\003'
                mask = 72;
                break;

            default:
                mask = 99;
                break;
            }
            data[j] = (char)(data[j] ^ mask);
            j++;
        }

        return new String(data);
    }

}// end class Pkcs12Repository
