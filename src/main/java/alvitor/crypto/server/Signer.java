package alvitor.crypto.server;

import alvitor.repository.Repository;
import alvitor.repository.RepositoryException;
import alvitor.repository.SmartcardRSAPrivateKey;

import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.smime.SMimeSigned;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Vector;

/**
 * 
 * Signer is a component of CryptoServer for signing and verificating documents.
 * 
 */
public class Signer extends CryptoServer
{

    // Key usage flags a PKCS#12 signing certificate must match
    boolean[] keyUsageMask = new boolean[] { true, false, false, false, false,
	    false, false, false, false };

    // Signer certificates collected by verifyAll
    private Vector validCertificates = null;
    private Vector invalidCertificates = null;

    // *************************** Methods ***************************

    /**
     * Implicit signing, allows digital signing ("attaching"), using signing
     * Private Key and Certificate Chain (passed as parameters).
     * 
     * @param in
     *            data input stream
     * @param key
     *            private key for digital signing, either an RSA private key or an
     *            RSA private key fetched from a smartcard
     * @param chainCertificate
     *            certificate chain for private key (first element is the signature
     *            certificate, the other are ca certificates)
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument signImplicit(InputStream in, PrivateKey key,
	    X509Certificate[] chainCertificate) throws IOException, CryptoServerException
    {
	checkNotNull(in, ErrorMessages.input_null);
	checkNotNull(key, ErrorMessages.missing_privateKey);

	if (key instanceof SmartcardRSAPrivateKey)
	{
	    SmartcardRSAPrivateKey sk = (SmartcardRSAPrivateKey) key;
	    if (!sk.keyIsWorkingCheck())
	    {
		throw new CryptoServerException(xorTransform(""));
	    }
	}

	if (chainCertificate == null)
	{
	    throw new CryptoServerException(ErrorMessages.missing_certificates);
	}

	// Call SMIME Signed Constructor
	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.IMPLICIT);
	if (smimeSigned != null)
	{

	    // Add the chain of certificates
	    chainCertificate = arrangeCertChain(chainCertificate, false);
	    smimeSigned.setCertificates(chainCertificate);

	    // Add the signature Certificate
	    X509Certificate signerCertificate = chainCertificate[0];
	    try
	    {
		smimeSigned.addSigner(key, new IssuerAndSerialNumber(signerCertificate));
	    }
	    catch (InvalidKeyException e)
	    {
		throw new CryptoServerException(ErrorMessages.invalid_Key);

	    }
	    catch (SignatureException e)
	    {
		throw new CryptoServerException(ErrorMessages.signature_exception);

	    }
	    catch (NoSuchAlgorithmException e)
	    {
		throw new CryptoServerException(ErrorMessages.algorithm_exception);

	    }

	    try
	    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		smimeSigned.writeTo(out);
		return new SignedDocument(out.toByteArray());
	    }
	    catch (Exception e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	    }

	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Implicit signing, allows digital signing ("attaching"), using signing
     * Private Key and Certificate Chain (passed as parameters).
     * 
     * @param data array of bytes containing the data to be signed
     * @param key private key for digital signing, either an RSA private key or an
     *            RSA private key fetched from a smartcard
     * @param chainCertificate
     *            certificate chain for private key (first element is the signature
     *            certificate, the other are ca certificates)
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument signImplicit(byte[] data, PrivateKey key,
	    X509Certificate[] chainCertificate) throws IOException, CryptoServerException

    {
	checkNotNull(data, ErrorMessages.input_null);
	checkNotNull(key, ErrorMessages.missing_privateKey);

	if (key instanceof SmartcardRSAPrivateKey)
	{
	    SmartcardRSAPrivateKey sk = (SmartcardRSAPrivateKey) key;
	    if (!sk.keyIsWorkingCheck())
	    {
		throw new CryptoServerException(xorTransform(""));
	    }
	}

	if (chainCertificate == null)
	{
	    throw new CryptoServerException(ErrorMessages.missing_certificates);
	}

	// P7M smime signed Constructor
	SMimeSigned smimeSigned = new SMimeSigned(new ByteArrayInputStream(data),
		SMimeSigned.IMPLICIT);

	if (smimeSigned != null)
	{

	    // Add the chain of certificates
	    chainCertificate = arrangeCertChain(chainCertificate, false);
	    smimeSigned.setCertificates(chainCertificate);

	    // Add the signature Certificate
	    X509Certificate signerCertificate = chainCertificate[0];

	    try
	    {
		smimeSigned.addSigner(key, new IssuerAndSerialNumber(signerCertificate));
	    }
	    catch (InvalidKeyException e)
	    {
		throw new CryptoServerException(ErrorMessages.invalid_Key);

	    }
	    catch (SignatureException e)
	    {
		throw new CryptoServerException(ErrorMessages.signature_exception);

	    }
	    catch (NoSuchAlgorithmException e)
	    {
		throw new CryptoServerException(ErrorMessages.algorithm_exception);

	    }

	    try
	    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		smimeSigned.writeTo(out);
		return new SignedDocument(out.toByteArray());
	    }
	    catch (Exception e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	    }

	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Digital signing ("attaching") from Repository, providing Repository and
     * Certificate (of the signer)
     * 
     * @param in input stream of data to sign
     * @param rep repository to use
     * @param signerCert certificate of the signer
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument signImplicit(InputStream in, Repository rep,
	    X509Certificate signerCert) throws IOException, CryptoServerException
    {
	checkNotNull(in, ErrorMessages.input_null);
	checkNotNull(rep, ErrorMessages.missing_repository);
	if (signerCert == null)
	{
	    throw new CryptoServerException(ErrorMessages.missing_certificate);
	}

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.IMPLICIT);

	if (smimeSigned != null)
	{
	    addSignerFromRepository(smimeSigned, rep, signerCert);

	    try
	    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		smimeSigned.writeTo(out);
		return new SignedDocument(out.toByteArray());
	    }
	    catch (Exception e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	    }

	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Private auxiliary method addSignerFromRepository, used by signImplicit
     * (overloaded) and signExplicit (overloaded)
     * 
     * @param smimeSigned the SMimeSigned document
     * @param rep the repository to use
     * @param signerCert the certificate of the signer
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private void addSignerFromRepository(SMimeSigned smimeSigned, Repository rep,
	    X509Certificate signerCert) throws CryptoServerException
    {
	try
	{
	    // Find the alias
	    byte[] aliasSigner = rep.findAlias((Name) signerCert.getIssuerDN(),
		    signerCert.getSerialNumber());
	    // Find the signer Chain associated to the alias
	    X509Certificate[] signerChain = rep.getX509CertificateChain(aliasSigner);
	    // Find the signature private Key associated to the alias
	    PrivateKey signerKey = rep.getSignatureKey(aliasSigner);
	    if (signerKey == null)
	    {
		throw new CryptoServerException(ErrorMessages.cert_notvalid_signature);
	    }

	    if (signerChain == null)
	    {
		signerChain = new X509Certificate[1];
		signerChain[0] = signerCert;
	    }

	    smimeSigned.setCertificates(signerChain);
	    smimeSigned.addSigner(signerKey, new IssuerAndSerialNumber(signerCert));

	}
	catch (RepositoryException e)
	{
	    throw new CryptoServerException(
		    ErrorMessages.repository_exception + " " + e.getMessage());
	}
	catch (InvalidKeyException e)
	{
	    throw new CryptoServerException(ErrorMessages.invalid_Key);
	}
	catch (SignatureException e)
	{
	    throw new CryptoServerException(ErrorMessages.signature_exception);
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new CryptoServerException(ErrorMessages.algorithm_exception);
	}

	return;
    }

    /**
     * Method signImplicit with repository and alias
     * 
     * @param in input stream of data to sign
     * @param rep repository to use
     * @param alias alias associated with the certificate
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument signImplicit(InputStream in, Repository rep, byte[] alias)
	    throws IOException, CryptoServerException
    {
	checkNotNull(in, ErrorMessages.input_null);
	checkNotNull(rep, ErrorMessages.missing_repository);
	checkNotNull(alias, ErrorMessages.missing_alias);
	checkNotEmpty(alias, ErrorMessages.missing_alias);

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.IMPLICIT);

	if (smimeSigned != null)
	{
	    addSignerFromAlias(smimeSigned, rep, alias);
	    try
	    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		smimeSigned.writeTo(out);
		return new SignedDocument(out.toByteArray());
	    }
	    catch (Exception e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	    }

	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Private auxiliary method addSignerFromAlias, used by signImplicit
     * (overloaded) and signExplicit (overloaded)
     * 
     * @param smimeSigned the SMimeSigned document
     * @param rep the repository to use
     * @param alias alias associated with the certificate
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private void addSignerFromAlias(SMimeSigned smimeSigned, Repository rep,
	    byte[] alias) throws CryptoServerException
    {
	try
	{

	    // Find the signer Chain associated to the alias
	    X509Certificate[] signerChain = rep.getX509CertificateChain(alias);
	    if (signerChain == null)
	    {
		signerChain = new X509Certificate[1];
		signerChain[0] = rep.getX509Certificate(alias);
		if (signerChain[0] == null)
		{
		    throw new CryptoServerException(ErrorMessages.alias_not_found);
		}
	    }
	    // Find the signature private Key associated to the alias
	    PrivateKey signerKey = rep.getSignatureKey(alias);
	    if (signerKey == null)
	    {
		throw new CryptoServerException(ErrorMessages.cert_notvalid_signature);
	    }

	    smimeSigned.setCertificates(signerChain);
	    smimeSigned.addSigner(signerKey,
		    new IssuerAndSerialNumber(signerChain[0]));
	    return;

	}
	catch (RepositoryException e)
	{
	    throw new CryptoServerException(
		    ErrorMessages.repository_exception + " " + e.getMessage());
	}
	catch (InvalidKeyException e)
	{
	    throw new CryptoServerException(ErrorMessages.invalid_Key);
	}
	catch (SignatureException e)
	{
	    throw new CryptoServerException(ErrorMessages.signature_exception);
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new CryptoServerException(ErrorMessages.algorithm_exception);
	}
    }

    /**
     * Method signImplicit with PKCS12 and password
     * 
     * @param in input stream of data to sign
     * @param p12 PKCS12 to use
     * @param password password to decrypt PKCS12
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument signImplicit(InputStream in, PKCS12 p12, char[] password)
	    throws IOException, CryptoServerException
    {

	checkNotNull(in, ErrorMessages.input_null);
	checkNotNull(p12, ErrorMessages.missing_p12);
	checkNotNull(password, ErrorMessages.missing_p12_pwd);
	checkNotEmpty(password, ErrorMessages.empty_p12_pwd);

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.IMPLICIT);
	if (smimeSigned != null)
	{
	    addSignerFromPkcs12(smimeSigned, p12, password);
	    try
	    {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		smimeSigned.writeTo(out);
		return new SignedDocument(out.toByteArray());
	    }
	    catch (Exception e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	    }

	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Private auxiliary method addSignerFromPkcs12, used by signImplicit
     * (overloaded) and signExplicit (overloaded)
     * 
     * @param smimeSigned the SMimeSigned document
     * @param p12 the PKCS12 to use
     * @param password password to decrypt P12
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private void addSignerFromPkcs12(SMimeSigned smimeSigned, PKCS12 p12,
	    char[] password) throws CryptoServerException
    {

	try
	{
	    p12.decrypt(password);
	}
	catch (PKCSException e)
	{
	    throw new CryptoServerException(ErrorMessages.exception_p12_decrypt);

	}

	// Get certificate chain
	CertificateBag[] certsbags = p12.getCertificateBags();
	X509Certificate[] pkcs12Certificates = CertificateBag.getCertificates(certsbags);
	if (pkcs12Certificates == null)
	{
	    throw new CryptoServerException(ErrorMessages.exception_p12_certChain);
	}
	X509Certificate signerCertificate = pkcs12Certificates[0];

	boolean correctKeyUsage = matchesKeyUsage(signerCertificate, keyUsageMask);
	if (!correctKeyUsage)
	{
	    throw new CryptoServerException(ErrorMessages.key_usage_uncorrect);
	}

	// Get the private Key
	PrivateKey keyRSA = p12.getKeyBag().getPrivateKey();
	if (keyRSA == null)
	{
	    throw new CryptoServerException(ErrorMessages.exception_p12_privateKey);
	}

	X509Certificate[] ResultCertArray = certsUnion(
		smimeSigned.getCertificates(), pkcs12Certificates);
	smimeSigned.setCertificates(ResultCertArray);
	try
	{
	    smimeSigned.addSigner(keyRSA, new IssuerAndSerialNumber(signerCertificate));

	}
	catch (InvalidKeyException e)
	{
	    throw new CryptoServerException(ErrorMessages.invalid_Key);

	}
	catch (SignatureException e)
	{
	    throw new CryptoServerException(ErrorMessages.signature_exception);

	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new CryptoServerException(ErrorMessages.algorithm_exception);

	}

	return;

    }

    /**
     * Method multipleSign
     * 
     * @param in input stream of data to sign
     * @param reps array of repositories to use (one for each signer)
     * @param aliases array of aliases associated with each certificate
     * @return a signed data document in SignedDocument format
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public SignedDocument multipleSign(InputStream in, Repository[] reps,
	    byte[][] aliases) throws IOException, CryptoServerException
    {
	checkNotNull(in, xorTransform(""));
	checkNotNull(reps, xorTransform(""));

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.IMPLICIT);
	addSignersFromRepositories(smimeSigned, reps, aliases);

	try
	{
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    smimeSigned.writeTo(out);
	    return new SignedDocument(out.toByteArray());
	}
	catch (Exception e)
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl1);
	}

    }

    /**
     * Private Auxiliary method addSignersFromRepositories
     * 
     * @param smimeSigned the SMimeSigned document
     * @param reps array of repositories to use
     * @param aliases array of aliases
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private void addSignersFromRepositories(SMimeSigned smimeSigned, Repository[] reps,
	    byte[][] aliases) throws CryptoServerException
    {

	if (smimeSigned == null)
	{
	    throw new CryptoServerException(ErrorMessages.missing_smimesigned);
	}

	if (reps == null || reps.length == 0)
	{
	    throw new CryptoServerException(ErrorMessages.missing_signers);
	}

	X509Certificate[] signersCertArray;
	Vector certsV = new Vector();
	Vector keysV = new Vector();
	Vector issuersV = new Vector();

	try
	{
	    for (int i = 0; i < reps.length; i++)
	    {
		signersCertArray = reps[i].getX509CertificateChain(aliases[i]);
		if (signersCertArray == null)
		{
		    throw new CryptoServerException(ErrorMessages.alias_not_found);
		}
		X509Certificate signerCert = signersCertArray[0];
		PrivateKey signerKey = reps[i].getSignatureKey(aliases[i]);
		keysV.addElement(signerKey);
		issuersV.addElement(new IssuerAndSerialNumber(signerCert));

		for (int j = 0; j < signersCertArray.length; j++)
		{
		    X509Certificate cert = signersCertArray[j];
		    if (!certsV.contains(cert))
		    {
			certsV.addElement(cert);
		    }
		}
	    }
	    X509Certificate[] signersCert = new X509Certificate[certsV.size()];
	    certsV.copyInto(signersCert);
	    smimeSigned.setCertificates(signersCert);

	    // add each signer to the SMIME Signed document
	    for (int i = 0; i < reps.length; i++)
	    {
		smimeSigned.addSigner((PrivateKey) keysV.elementAt(i),
			(IssuerAndSerialNumber) issuersV.elementAt(i));
	    }

	}
	catch (RepositoryException e)
	{
	    throw new CryptoServerException(ErrorMessages.repository_exception);
	}
	catch (InvalidKeyException e)
	{
	    throw new CryptoServerException(ErrorMessages.invalid_Key);
	}
	catch (SignatureException e)
	{
	    throw new CryptoServerException(ErrorMessages.signature_exception);
	}
	catch (NoSuchAlgorithmException e)
	{
	    throw new CryptoServerException(ErrorMessages.algorithm_exception);
	}

	return;

    }

    /**
     * Detached digital signing from Repository, providing Repository and
     * Certificate (of the signer)
     * 
     * @param in input stream containing the data to sign
     * @param repository the repository to use
     * @param signerCert certificate of the signer
     * @return an array of bytes (the signed document)
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public byte[] signExplicit(InputStream in, Repository repository,
	    X509Certificate signerCert) throws IOException, CryptoServerException
    {
	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.EXPLICIT);
	if (smimeSigned != null)
	{
	    addSignerFromRepository(smimeSigned, repository, signerCert);
	    try
	    {

		// Create an OutputStream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream bufferedOut = new BufferedOutputStream(out);

		InputStream is = smimeSigned.getInputStream();

		// Read the encoded data
		StreamCopier sc = new StreamCopier(is, bufferedOut);
		sc.copyStream();

		bufferedOut.close();

		return smimeSigned.toByteArray();

	    }
	    catch (PKCSException e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_explicit);
	    }
	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Method signExplicit, using a Repository and an alias
     * 
     * @param in input stream containing the data to sign
     * @param repository the repository to use
     * @param alias alias associated with the repository
     * @return an array of bytes (the P7S signed document)
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public byte[] signExplicit(InputStream in, Repository repository, byte[] alias)
	    throws IOException, CryptoServerException
    {
	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.EXPLICIT);
	if (smimeSigned != null)
	{
	    addSignerFromAlias(smimeSigned, repository, alias);
	    try
	    {

		// Create an OutputStream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream bufferedOut = new BufferedOutputStream(out);

		InputStream is = smimeSigned.getInputStream();

		// Read the encoded data
		StreamCopier sc = new StreamCopier(is, bufferedOut);
		sc.copyStream();

		bufferedOut.close();

		return smimeSigned.toByteArray();

	    }
	    catch (PKCSException e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_explicit);

	    }
	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Method signExplicit, using a private Key and a certificate Chain
     * 
     * @param in input stream containing the data to sign
     * @param key Private key for signing data (either a RSA private Key or a
     *            SmartcardRSA private key fetched from a card)
     * @param chainCertificate the chain of certificates associated to the key
     * @return an array of bytes (the P7S signed document)
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */

    public byte[] signExplicit(InputStream in, PrivateKey key,
	    X509Certificate[] chainCertificate) throws IOException, CryptoServerException
    {

	if (chainCertificate == null)
	{
	    throw new CryptoServerException(ErrorMessages.missing_certificates);
	}

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.EXPLICIT);
	if (smimeSigned != null)
	{
	    // Add the chain of certificates
	    smimeSigned.setCertificates(chainCertificate);

	    // Add the signature Certificate
	    X509Certificate signerCertificate = chainCertificate[0];

	    try
	    {
		smimeSigned.addSigner(key, new IssuerAndSerialNumber(signerCertificate));
	    }
	    catch (InvalidKeyException e)
	    {
		throw new CryptoServerException(ErrorMessages.invalid_Key);
	    }
	    catch (SignatureException e)
	    {
		throw new CryptoServerException(ErrorMessages.signature_exception);
	    }
	    catch (NoSuchAlgorithmException e)
	    {
		throw new CryptoServerException(ErrorMessages.algorithm_exception);
	    }

	    try
	    {

		// Create an OutputStream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream bufferedOut = new BufferedOutputStream(out);

		InputStream is = smimeSigned.getInputStream();

		// Read the encoded data
		StreamCopier sc = new StreamCopier(is, bufferedOut);
		sc.copyStream();

		bufferedOut.close();

		// Build the P7S
		return smimeSigned.toByteArray();

	    }
	    catch (PKCSException e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_explicit);

	    }
	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Method signExplicit, using a PKCS12 and a password
     * 
     * @param in input stream containing the data to sign
     * @param p12 the PKCS12 to use for signing data
     * @param password for decrypting PKCS12
     * @return an array of bytes (the P7S signed document)
     * @throws IOException
     *             if some error occurs
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    public byte[] signExplicit(InputStream in, PKCS12 p12, char[] password)
	    throws IOException, CryptoServerException
    {
	checkNotNull(in, ErrorMessages.input_null);
	checkNotNull(p12, ErrorMessages.missing_p12);
	checkNotNull(password, ErrorMessages.missing_p12_pwd);
	checkNotEmpty(password, ErrorMessages.empty_p12_pwd);

	SMimeSigned smimeSigned = new SMimeSigned(in, SMimeSigned.EXPLICIT);

	if (smimeSigned != null)
	{

	    addSignerFromPkcs12(smimeSigned, p12, password);

	    try
	    {

		// Create an OutputStream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream bufferedOut = new BufferedOutputStream(out);

		InputStream is = smimeSigned.getInputStream();

		// Read the encoded data
		StreamCopier sc = new StreamCopier(is, bufferedOut);
		sc.copyStream();

		bufferedOut.close();

		// Build the P7S
		return smimeSigned.toByteArray();

	    }
	    catch (PKCSException e)
	    {
		throw new CryptoServerException(ErrorMessages.exception_sign_explicit);

	    }
	}
	else
	{
	    throw new CryptoServerException(ErrorMessages.exception_sign_impl2);
	}

    }

    /**
     * Verifies all signatures of an encoded document (SignedDocument), checks
     * validity for each certificate, and return a boolean logical value;
     * juxtaposed PKCS7 documents are NOT supported
     * 
     * Use getInvalidSignerCertificates and getValidSignerCertificates to operate
     * on the results and give the importer warning messages if some signature or
     * certificate is invalid.
     * 
     * @param smimeEncodedDoc encoded data document
     * @return logical boolean value
     * @throws CryptoServerException
     *             CSE, if some error occurs
     * @throws SignatureException
     *             if some error occurs
     */

    public boolean verifyAll(SignedDocument smimeEncodedDoc)
	    throws CryptoServerException, SignatureException
    {

	// Init Vectors
	validCertificates = new Vector();
	invalidCertificates = new Vector();
	int numvalidSigs = 0;

	SignerInfo[] signerInfos = smimeEncodedDoc.getSignerInfos();
	int nSignerInfos = signerInfos.length;

	// Check if there are signerinfos.
	// If not, throw an exception
	if (nSignerInfos == 0)
	{
	    throw new CryptoServerException(xorTransform(""));
	}

	// Check the validity for each signer, if valid, it adds the signer
	// to the validCertificates vector
	for (int i = 0; i < nSignerInfos; i++)
	{
	    verifySigner(i, smimeEncodedDoc);

	}

	numvalidSigs = validCertificates.size();

	if (numvalidSigs == nSignerInfos)
	{
	    return true;
	}
	else
	{
	    return false;
	}

    }

    /**
     * Verifica la firma di un singolo firmatario
     * 
     * @param nsigner
     *            indice
     * @param smimeEncodedDoc
     *            documento
     * @throws CryptoServerException
     *             CSE, if some error occurs
     * @throws SignatureException
     *             if some error occurs
     */
    private void verifySigner(int nsigner, SignedDocument smimeEncodedDoc)
	    throws CryptoServerException, SignatureException
    {

	SMimeSigned smimeSigned = parseSignedDocument(smimeEncodedDoc);
	byte[] result = readSignedContent(smimeSigned);
	SignerInfo[] signerInfos = smimeSigned.getSignerInfos();

	// Get the nsigner SignerInfo
	SignerInfo si = signerInfos[nsigner];

	// get the certificate

	X509Certificate certi;
	try
	{
	    certi = (X509Certificate) smimeSigned
		    .getCertificate(si.getIssuerAndSerialNumber());
	}
	catch (Exception e)
	{
	    throw new SignatureException(ErrorMessages.signature_exception1);
	}

	try
	{

	    // Set inputStream
	    smimeSigned = parseSignedDocument(smimeEncodedDoc);
	    result = readSignedContent(smimeSigned);

	    // Verify the nsigner-th signature with the signer's public key
	    smimeSigned.verify(certi.getPublicKey(), nsigner);

	    // If no exception, the signature is valid -> add the ith certificate
	    // to the validSignes Vector
	    validCertificates.addElement(certi);

	    return;

	}
	catch (Exception e)
	{

	    // Add it to the invalid Signerinfos Vector
	    invalidCertificates.addElement(certi);
	    return;
	}

    }

    /**
     * Return valid signers certificates
     * 
     * @return an array of certificates that represents the valid signers
     */
    public X509Certificate[] getValidSignerCertificates()
    {

	X509Certificate[] validSignCert = new X509Certificate[validCertificates.size()];
	validCertificates.copyInto(validSignCert);

	return validSignCert;
    }

    /**
     * Return invalid signers certificates
     * 
     * @return an array of certificates that represents the invalid signers.
     */
    public X509Certificate[] getInvalidSignerCertificates()
    {
	X509Certificate[] invalidSignCert = new X509Certificate[invalidCertificates
		.size()];
	invalidCertificates.copyInto(invalidSignCert);

	return invalidSignCert;
    }

    /**
     * Parses a SignedDocument into a SMimeSigned object
     * 
     * @param encodedSignedDoc the document to be parsed
     * @return a SMimeSigned document
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private SMimeSigned parseSignedDocument(SignedDocument encodedSignedDoc)
	    throws CryptoServerException
    {
	try
	{
	    return new SMimeSigned(encodedSignedDoc.getInputStream());
	}
	catch (Exception e)
	{
	    throw new CryptoServerException(ErrorMessages.exception_asSMimeSigned);
	}

    }

    /**
     * Research the signed content of a SMimeSigned object, and return a byte[]
     * 
     * @param smimeSigned the document to be read
     * @return array of bytes of the raw document
     * @throws CryptoServerException
     *             CSE, if some error occurs
     */
    private byte[] readSignedContent(SMimeSigned smimeSigned)
	    throws CryptoServerException
    {
	if (smimeSigned == null)
	{
	    throw new CryptoServerException(ErrorMessages.exception_missingSMSto_decode);
	}
	try
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    InputStream is = smimeSigned.getInputStream();

	    StreamCopier sc = new StreamCopier(is, bos);
	    sc.copyStream();

	    bos.close();

	    return bos.toByteArray();
	}
	catch (Exception e)
	{
	    throw new CryptoServerException(ErrorMessages.exception_decode_SMimeSigned);
	}
    }

    /*************************************************/
    /*********** OBFUSCATION **********************/
    /*************************************************/
    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";

    /*
     * XORs each character of the string with a repeating key of five values.
     */
    private static String xorTransform(String inputString)
    {
	char[] stringa = inputString.toCharArray();
	for (int i = 0; i < stringa.length; i++)
	{
	    int con;
	    switch (i % 5)
	    {
	    case 0:
		con = 0x2F;
		break;
	    case 1:
		con = 0x76;
		break;
	    case 2:
		con = 0x1B;
		break;
	    case 3:
		con = 0x04;
		break;
	    default:
		con = 0x4E;
	    }
	    stringa[i] = (char) (stringa[i] ^ con);
	}

	return new String(stringa);
    }

}
