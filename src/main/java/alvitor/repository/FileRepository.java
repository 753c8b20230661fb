package alvitor.repository;

import alvitor.CTException;
import alvitor.util.Util;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
    <code>FileRepository</code> implements a repository as a file in file system.
    (based on <code>java.security.KeyStore</code>)
 */
public class FileRepository extends Repository {

    private volatile KeyStore keyStore = null;
    private String fileName = null;
    private volatile String password = null;
    private boolean closed = true;


    /**
        Creates new file Key Store repository with the repository file name.
        @param repositoryName name of the repository file
        @throws RepositoryException if the repository cannot be initialized
            from the inputStream.
     */
    public FileRepository(InputStream inputStream, String repositoryName)
         throws RepositoryException {
        super(inputStream);
        fileName = repositoryName;
    }


    public FileRepository(RepositoryProperties properties, String repositoryName)
         throws RepositoryException {
        super(properties);
        fileName = repositoryName;
    }


    /**
    <code>aliases()</code> returns aliases of all repository entries.
    @return the enumeration with entries aliases.
    @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public Enumeration aliases() throws RepositoryException {
        try {
            Enumeration aliasesList = keyStore.aliases();
            Vector aliasesVector = new Vector();
            String alias = "";
            while (aliasesList.hasMoreElements()) {
                alias = (String) aliasesList.nextElement();
                aliasesVector.addElement(alias.getBytes());
            }
            return (aliasesVector.elements());
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>containsAlias()</code> returns true if the selected alias is used
    within the file Key Store.
    @param keyAlias the alias name
    @return <code>true</code> if the alias exists in the repository,
                 <code>false</code> otherwise.
    @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public boolean containsAlias(byte[] keyAlias)
        throws RepositoryException {
        try {
            return keyStore.containsAlias(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>storePrivateKey()</code> protects private key with the
    repository password.
    @param keyAlias the alias name for the private key
    @param keyPK the private key
    @param keyCert the private key certificate chain
    @throws RepositoryException if the repository is not opened or
    an unexpected exception occurred during its process.
     */
    public void storePrivateKey(byte[] keyAlias,
        PrivateKey keyPK, X509Certificate keyCert[])
        throws RepositoryException {

        try {
            keyStore.setKeyEntry(new String(keyAlias), keyPK,
                password.toCharArray(), keyCert);
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
        save();
    }


    /**
        <code>storeCertificate()</code> stores certificate into the file Key Store.
        @param keyAlias the alias name for the storing certificate
        @param keyCert the X509 certificate
        @throws RepositoryException if the repository is not opened or
        an unexpected exception occurred during its process.
     */
    public void storeCertificate(byte[] keyAlias, X509Certificate keyCert)
        throws RepositoryException
    {
        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            keyStore.setCertificateEntry(new String(keyAlias), keyCert);
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
        save();
    }


    /**
        <code>getCertificate()</code> returns certificate from the key store.
        @param keyAlias the alias name associated with the desired certificate.
        @return the certificate associated with the selected given alias.
        @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public Certificate getCertificate(byte[] keyAlias)
        throws RepositoryException {

        try {
            return keyStore.getCertificate(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
     * @param keyAlias the alias name associated with the desired certificate.
     * @return the certificate associated with the selected given alias.
     */
    private X509Certificate getStoredX509Certificate(byte[] keyAlias) {
        try {
            Certificate cert = getCertificate(keyAlias);
            if (cert == null)
                return null;
            return new X509Certificate(cert.getEncoded());
        } catch (Exception ex) {
            return null;
        }
    }


    /**
    <code>getCertificateChain()</code> returns the certificate chain associated
    with the alias.
    @param keyAlias the alias name
    @return the certificate chain for the selected private key.
    @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public Certificate[] getCertificateChain(byte[] keyAlias)
        throws RepositoryException {
        try {
            return keyStore.getCertificateChain(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>storeCertificateChain()</code> stores or updates the
     certificate chain of the given private key.
    @param keyAlias the alias name
    @param chain the new certificate chain.
    @throws RepositoryException if the repository is not opened or
    an unexpected exception occurred during its process.
     */
    public void storeCertificateChain(byte[] keyAlias,
         X509Certificate[] chain) throws RepositoryException {
        Key privateKey;
        X509Certificate[] sortedChain = null;

        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            sortedChain = Util.sortCertificateChain(chain);
        } catch (CTException e) {
            throw new RepositoryException(decodeString(""));
        }

        try {
            RSAPublicKey public1 = (RSAPublicKey)
                keyStore.getCertificate(new String(keyAlias)).getPublicKey();
            RSAPublicKey public2 = (RSAPublicKey)
                sortedChain[0].getPublicKey();

            if (!public1.equals(public2))
                throw new RepositoryException(decodeString(""));

            privateKey = keyStore.getKey(new String(keyAlias),
                password.toCharArray());
            keyStore.deleteEntry(new String(keyAlias));
            keyStore.setKeyEntry(new String(keyAlias), privateKey,
                password.toCharArray(), sortedChain);
            save();
        } catch (KeyStoreException e) {
            throw new RepositoryException(decodeString(""));
        } catch (UnrecoverableKeyException ek) {
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchAlgorithmException ns) {
            throw new RepositoryException(decodeString(""));
        }
    }


    /**
        <code>getPrivateKey()</code> retrieves from the key store and returns
        the private key associated with the selected alias.
        @param keyAlias the alias name
        @return the private key associated with the selected alias.
        @throws RepositoryException if the repository is not opened or
        an unexpected exception occurred during its process.
     */
    public PrivateKey getPrivateKey(byte[] keyAlias)
        throws RepositoryException
    {
        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            return (PrivateKey) keyStore.getKey(new String(keyAlias),
                password.toCharArray());
        } catch (UnrecoverableKeyException e1) {
            logException(e1);
            throw new RepositoryException(decodeString("") +
                e1.getMessage());
        } catch (NoSuchAlgorithmException e2) {
            logException(e2);
            throw new RepositoryException(decodeString("") +
                e2.getMessage());
        } catch (KeyStoreException e3) {
            logException(e3);
            throw new RepositoryException(decodeString("") +
                e3.getMessage());
        }
    }


    /**
    <code>getPublicKey()</code> retrieves from the key store and returns the public
        key of the certificate associated with the selected alias.
        @param keyAlias the alias name
        @return the public key associated with the selected alias.
        @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public PublicKey getPublicKey(byte[] keyAlias)
        throws RepositoryException {
        try {
            Certificate cert =
                keyStore.getCertificate(new String(keyAlias));
            if (cert == null)
                return null;
            return cert.getPublicKey();
        } catch (Exception e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>isKeyEntry()</code> returns true if the selected alias is used to
        represent private key.
        @param keyAlias the alias name
        @return <code>true</code> if the alias name is used to represent
        private key, false otherwise.
        @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public  boolean isKeyEntry(byte[] keyAlias) throws RepositoryException {
        try {
            return keyStore.isKeyEntry(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>isCertificateEntry()</code> returns true if the selected alias
        is used to represent floating certificate.
        @param keyAlias the alias name
        @return <code>true</code> if the alias is associated with certificate
        (represents certificate), <code>false</code> otherwise.
        @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public  boolean isCertificateEntry(byte[] keyAlias)
        throws RepositoryException {
        try {
            return keyStore.isCertificateEntry(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }
    }


    /**
    <code>getKeyPair()</code> returns KeyPair associated with the selected
        <code>alias</code> name.
        @param keyAlias the alias name associated with the desired KeyPair
        @return key pair associated with the alias, or
                <code>null</code> if the KeyPair does not exist.
        @throws RepositoryException if the repository is not opened or
        an unexpected exception occurred during its process.
     */
    public KeyPair getKeyPair(byte[] keyAlias) throws RepositoryException {
        PrivateKey privateKey = getPrivateKey(keyAlias);
        PublicKey publicKey = getPublicKey(keyAlias);

        if ((privateKey == null) || (publicKey == null))
            return null;

        return new KeyPair(publicKey, privateKey);
    }


    /**
    <code>deletePrivateKey()</code> removes private key and its certificate
        chain from the file Key Store.
        @param keyAlias the alias name of the keyAlias to be removed.
        @throws RepositoryException if the repository is not opened or
        an unexpected exception occurred during its process.
     */
    public  void deletePrivateKey(byte[] keyAlias) throws RepositoryException {
        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            keyStore.deleteEntry(new String(keyAlias));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }

        save();
    }


    /**
        <code>deleteCertificate()</code> removes certificate from the file Key Store.
        @param keyAlias the alias name of the keyAlias to be removed.
        @throws RepositoryException if the repository is not opened, or
        an unexpected exception occurred during its process.
     */
    public  void deleteCertificate(byte[] keyAlias) throws RepositoryException {
        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            if (isCertificateEntry(keyAlias)) {
                keyStore.deleteEntry(new String(keyAlias));
            } else
                throw new RepositoryException(decodeString(""));
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(e.getMessage());
        }

        save();
    }


    /**
        <code>changePassword()</code> stores the private keys with a new password.
        This operation may take some time, because all the private keys protected
        by the repository master password have to be decoded and coded again.
        @param oldPassword the old repository password
        @param newPassword the new password
        @throws RepositoryException if the old password is wrong, or
        an unexpected exception occurred during its process.
     */
    public  void changePassword(String oldPassword, String newPassword)
        throws RepositoryException
    {

        Key privateKey;
        Certificate[] certChain;
        KeyStore newKeyStore;

        if (keyStore == null)
            open(oldPassword);

        if (!oldPassword.equals(password)) {
            throw new RepositoryException(decodeString(""));
        }

        try {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            keyStore.store(copy, oldPassword.toCharArray());
            newKeyStore = KeyStore.getInstance(keyStore.getType(), keyStore.getProvider());
            newKeyStore.load(new ByteArrayInputStream(copy.toByteArray()), oldPassword.toCharArray());
            Enumeration aliases = newKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                byte[] alias = ((String) aliases.nextElement()).getBytes();
                if (newKeyStore.isKeyEntry(new String(alias))) {
                    privateKey = newKeyStore.getKey(
                        new String(alias), oldPassword.toCharArray());
                    certChain = newKeyStore.getCertificateChain(
                        new String(alias));
                    newKeyStore.deleteEntry(new String(alias));
                    newKeyStore.setKeyEntry(new String(alias),
                        privateKey, newPassword.toCharArray(), certChain);
                }
            }
        } catch (KeyStoreException e) {
            logException(e);
            throw new RepositoryException(decodeString(""));
        } catch (UnrecoverableKeyException ee) {
            logException(ee);
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchAlgorithmException ns) {
            logException(ns);
            throw new RepositoryException(decodeString(""));
        } catch (IOException | CertificateException ec) {
            logException(ec);
            throw new RepositoryException(decodeString(""));
        }

        password = newPassword;
        keyStore = newKeyStore;
        save();
    }


    /**
        <code>updateKeyEntry()</code> stores or updates the
        certificate chain of the given private key.
        @param oldAlias the alias name
        @param newAlias the new alias name of the private key-certificate chain pair
        @param chain the new certificate chain.
        @throws RepositoryException if the repository is not opened, or
        an unexpected exception occurred during its process.
     */
    void updateKeyEntry(byte[] oldAlias, byte[] newAlias,
         X509Certificate[] chain) throws RepositoryException {

        PrivateKey pk;
        X509Certificate[] sortedCertChain;

        if (closed)
            throw new RepositoryException(decodeString(""));

        try {
            sortedCertChain = Util.sortCertificateChain(chain);
        } catch (CTException e) {
            logException(e);
            throw new RepositoryException(decodeString(""));
        }

        X509Certificate firstCertificate = getStoredX509Certificate(oldAlias);

        if (firstCertificate == null)
            throw new RepositoryException(decodeString("") +
                new String(oldAlias));

        else if (!firstCertificate.getSubjectDN().equals(emptyName))
            throw new RepositoryException(decodeString("") +
                firstCertificate.getSerialNumber());

        RSAPublicKey public1 = (RSAPublicKey) firstCertificate.getPublicKey();
        RSAPublicKey public2 = (RSAPublicKey) sortedCertChain[0].getPublicKey();

        if (!public1.equals(public2))
            throw new RepositoryException(decodeString(""));

        try {
            pk = (PrivateKey)  keyStore.getKey(new String(oldAlias),
                password.toCharArray());
            keyStore.deleteEntry(new String(oldAlias));
            keyStore.setKeyEntry(new String(newAlias), pk, password.toCharArray(),
                sortedCertChain);
            save();
        } catch (Exception e) {
            logException(e);
            throw new RepositoryException(decodeString(""));
        }

    }


    /**
    <code>open()</code> prepares a repository for the operations and sets
        the repository access password.
        @param pass the repository password
        @throws RepositoryException if the password is empty, or
        an unexpected exception occurred during its process.
     */
    public void open(String pass) throws RepositoryException {
        if ((pass == null) || (pass.equals("")))
            throw new RepositoryException(decodeString(""));

        InputStream is = null;

        try {
            KeyStore tempKeyStore = KeyStore.getInstance(
                decodeString(""),
                decodeString(""));
            if (isNonEmptyFile(fileName)) {
                is = new BufferedInputStream(new FileInputStream(fileName));
                tempKeyStore.load(is, pass.toCharArray());
            } else
                tempKeyStore.load(null, null);

            keyStore = tempKeyStore;
            password = pass;
            closed = false;
        } catch (KeyStoreException e) {
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchProviderException sp) {
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchAlgorithmException en) {
            throw new RepositoryException(decodeString(""));
        } catch (CertificateException ec) {
            throw new RepositoryException(decodeString(""));
        } catch (FileNotFoundException er) {
            throw new RepositoryException(decodeString("") +
                fileName + decodeString(""));
        } catch (IOException ei) {
            throw new RepositoryException(decodeString("") + ei);
        } finally {
            try {
                is.close();
            } catch (Throwable t) { ; }
        }
    }


    /**
    <code>isOpened()</code> checks whether the file KeyStore is open or not.
        @param tellPassword if true verify opened file KeyStore by password
        @return boolean true if opened file Key Store returned,
         false otherwise.
     */
    public boolean isOpened(boolean tellPassword) {
        if (keyStore == null)
            return false;
        else if (tellPassword)
            return (password != null);
        else
            return true;
    }


    /**
    <code>open()</code> loads the repository without a password; operations
        that need the password stay unavailable.
        @throws RepositoryException if an unexpected exception occurred during its process.
     */
    public void open() throws RepositoryException {

        InputStream is = null;

        try {
            KeyStore tempKeyStore = KeyStore.getInstance(
                decodeString(""),
                decodeString(""));
            if (isNonEmptyFile(fileName)) {
                is = new BufferedInputStream(new FileInputStream(fileName));
                tempKeyStore.load(is, null);
            } else
                tempKeyStore.load(null, null);

            keyStore = tempKeyStore;
        } catch (KeyStoreException e) {
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchProviderException sp) {
            throw new RepositoryException(decodeString(""));
        } catch (NoSuchAlgorithmException en) {
            throw new RepositoryException(decodeString(""));
        } catch (CertificateException ec) {
            throw new RepositoryException(decodeString(""));
        } catch (FileNotFoundException er) {
            throw new RepositoryException(decodeString("") +
                fileName + decodeString(""));
        } catch (IOException ei) {
            throw new RepositoryException(decodeString("") + ei);
        } finally {
            try {
                is.close();
            } catch (Throwable t) { ; }
        }
    }


    /**
    <code>close()</code> does nothing for the file repository.
     */
    public void close() {
    }


    /**
        <code>getSignatureAlgorithm()</code> returns the default signature
         algorithm.
        @return the default signature algorithm for file Key Store implementation.
     */
    public AlgorithmID getSignatureAlgorithm() {
        return AlgorithmID.sha256WithRSAEncryption;
    }


    /**
    <code>toString()</code> lists key store aliases, private keys and stored
        certificates with their subject names.
        @return String containing list of stored certificates
     */
    public String toString() {
        String description;
        byte[] alias;
        X509Certificate[] certificateChain;

        description = decodeString("");
        try {
            Enumeration enumeration = aliases();
            if (!enumeration.hasMoreElements())
                description += decodeString("");
            while (enumeration.hasMoreElements()) {
                alias = (byte[]) enumeration.nextElement();

                if (isKeyEntry(alias)) {
                    try {
                        final Key auxKey = getPrivateKey(alias);
                        description += ("\n" +
                            new String(alias) +
                            decodeString("") +
                            auxKey.getAlgorithm());
                    } catch (RepositoryException e) { ; }

                    certificateChain = getX509CertificateChain(alias);

                    if (certificateChain != null) {
                        for (int loop = 0; loop < certificateChain.length; loop++) {
                            description += (
                                decodeString("") +
                                certificateChain[loop].getSubjectDN() +
                                decodeString("") + certificateChain[loop].getSerialNumber());
                        }
                    }
                } else if (isCertificateEntry(alias)) {
                    X509Certificate auxCertificate = (X509Certificate) getCertificate(alias);
                    description += ("\n" +
                        new String(alias) +
                        decodeString("") +
                        auxCertificate.getSubjectDN() +
                        decodeString("") + auxCertificate.getSerialNumber());
                }
            }
        } catch (Exception e) {
            return decodeString("") + e.getMessage();
        }
        return (description);

    }


    /**
     * <code>saveAs()</code> puts keyStore in the file with specified
     * name and password.
     * @param _fileName is the name of the file; it must not exist yet.
     * @param _pass is the password to protect the repository; it cannot
     * be <code>null</code>.
     * @throws RepositoryException in case of an unexpected error
     */
    public void saveAs(String _fileName, String _pass)
    throws RepositoryException {

        if (_pass==null)
            throw new RepositoryException(decodeString(""));

        if (_fileName==null)
            throw new RepositoryException(decodeString(""));

        if (keyStore == null)
            throw new RepositoryException(decodeString(""));

        File file = new File(_fileName);
        if (file.exists())
        throw new RepositoryException(decodeString("") +
            _fileName + decodeString(""));

        char[] _password = _pass.toCharArray();

        try {
            FileOutputStream fo = new FileOutputStream(file);
            keyStore.store(fo, _password);
            fo.close();
        } catch (Exception ex) {
            throw new RepositoryException(decodeString("") +
                _fileName);
        }
    }


    // Saves Key store previously initialized in the class
    private void save() throws RepositoryException {

        if (closed)
            throw new RepositoryException(decodeString(""));

        if (fileName == null)
            throw new RepositoryException(decodeString(""));

        if (keyStore == null)
            throw new RepositoryException(decodeString(""));

        File file = new File(fileName);
        if (!file.exists())
        throw new RepositoryException(decodeString("") +
            fileName + decodeString(""));

        try {
            FileOutputStream fo = new FileOutputStream(file);
            keyStore.store(fo, password.toCharArray());
            fo.close();
        } catch (Exception ex) {
            throw new RepositoryException(decodeString("") +
                fileName);
        }
    }


    /**
        <code>openNew()</code> creates a new repository file, and
        prepares a repository for the operations and sets the repository access password.
        @param pass the repository access password
        @throws RepositoryException if the password is empty, el repositorio
        proporcionado como nombre del fichero ya existe, o se ha producido algún error
        no esperado durante su proceso.
     */
    public void openNew(String pass)
        throws RepositoryException {

        if ((pass == null) || (pass.equals("")))
            throw new RepositoryException(decodeString(""));

        File file = new File(fileName);
        if (file.exists())
            throw new RepositoryException(decodeString("") + fileName);

        try {
            keyStore = KeyStore.getInstance(decodeString(""),
                decodeString(""));
            keyStore.load(null, null);
            password = pass;
            closed = false;
            file.createNewFile();
        } catch (Exception ex) {
            throw new RepositoryException(ex.getMessage());
        }
    }


    /**
    * <code>isNonEmptyFile(String name)</code> controls if a file exists
    * and it is not empty.
    * @param name is the repository file.
    */
    private boolean isNonEmptyFile(String name) {
        File file;

        try {
            file = new File(name);
            if ((file.exists()) && (file.length()!=0))
                return true;
            return false;
        } catch (Exception ex) {
            return false;
        }
    }


    public String getFileName() {
        return (fileName);
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decodeString(String ddd) {
		char dd[] = ddd.toCharArray();
		int len = dd.length;
		for (int ii = 0; ii < len; ii++) {
			dd[ii] ^= ((ii % 5 == 0)?23:
				(ii % 5 == 1)?31:
				(ii % 5 == 2)?79:
				(ii % 5 == 3)?108:
				73);
		}
		return new String(dd);
	}
}
