package alvitor.crypto.server;

import alvitor.CTException;

import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.smime.SMimeSigned;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.util.Vector;

public class SignedDocument extends Document implements CryptoConstants {
	private static final String emptyText1 = "";
	private static final String emptyText2 = "";

	/**
	 * Private, non-parameterized constructor.
	 */
	private SignedDocument() {
		super();
	}

	/**
	 * Inizializza questo 'SignedDocument' dal file dato.
	 *
	 */
	public SignedDocument(File file) throws IOException {
		super(file);
	}

	/**
	 * inizializza questo 'SignedDocument' dal file dato. file filePath Full il
	 * percorso del file per inizializzare questo 'SignedDocument' da.
	 *
	 */
	public SignedDocument(String filePath) throws IOException {
		super(filePath);
	}

	/**
	 * Inizializza questo 'SignedDocument' da la serie di byte data.
	 *
	 */
	public SignedDocument(byte[] byteArray) throws IOException {
		super(byteArray);
	}

	/**
	 * Inizializza questo 'SignedDocument' da InputStream. oggetto stream in
	 * ingresso.
	 *
	 */
	public SignedDocument(InputStream inStream) throws IOException {
		super(inStream);
	}

	/**
	 * The true body of the signed document ( ie. the signed document without
	 * the SignedData encapsulation, and all anyone needs to read it ).
	 */
	public Document asDocument() throws CryptoServerException {
		try {
			return new Document(toSMimeSigned().getInputStream());
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_asDocument);
		}
	}

	/**
	 * returns a SMimeSigned representation of this SignedDocument.
	 */
	private SMimeSigned toSMimeSigned() throws CryptoServerException {
		try {
			return new SMimeSigned(this.getInputStream());
		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_asSMimeSigned);
		}
	}

	/**
	 * Legge il contenuto dai dati SMimeSigned seguito.
	 *
	 */
	private byte[] readContent(SMimeSigned smSigned) throws CryptoServerException {
		if (smSigned == null)
			throw new CryptoServerException(ErrorMessages.exception_missingSMSto_decode);

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			InputStream inputStream = smSigned.getInputStream();

			StreamCopier copier = new StreamCopier(inputStream, outputStream);
			copier.copyStream();
			outputStream.close();

			return outputStream.toByteArray();

		} catch (Exception e) {
			throw new CryptoServerException(ErrorMessages.exception_decode_SMimeSigned);
		}
	}

	/**
	 * restituisce l 'array di certificati noti per questo documento firmato.
	 *
	 */
	public X509Certificate[] getSignersCerts() throws CryptoServerException {
		SMimeSigned smSigned = toSMimeSigned();
		readContent(smSigned);

		if (smSigned == null)
			throw new CryptoServerException(ErrorMessages.no_SMS_produced);

		return smSigned.getCertificates();
	}

	/**
	 * Ottiene l 'array di SignerInfo per questo SignedDocument.
	 *
	 */
	public SignerInfo[] getSignerInfos() throws CryptoServerException {
		SMimeSigned smSigned = toSMimeSigned();
		readContent(smSigned);

		if (smSigned == null)
			throw new CryptoServerException(ErrorMessages.no_SMS_produced);

		return smSigned.getSignerInfos();
	}

	/**
	 * Restituisce la catena di certificati del firmatario indicato: parte dal
	 * certificato che corrisponde a emittente e numero di serie del
	 * SignerInfo e segue gli emittenti fino a un certificato autofirmato.
	 *
	 */
	public X509Certificate[] getSignerCertChain(int signerInfoOrder) throws CryptoServerException {
		int mode = CryptoServerException.mode;

		SignerInfo[] signinfos = getSignerInfos();
		if (signerInfoOrder < 0 || signerInfoOrder >= signinfos.length) {
			throw new CryptoServerException(xorChars(""));
		}

		SignerInfo si = signinfos[signerInfoOrder];
		Principal subjectName;
		Principal issuerName;
		issuerName = si.getIssuerAndSerialNumber().getIssuer();
		BigInteger serialNum = si.getIssuerAndSerialNumber().getSerialNumber();
		subjectName = null;

		X509Certificate[] allCertsIn = getSignersCerts();
		int len = allCertsIn.length;
		X509Certificate cert = null;
		Vector certChain = new Vector();
		boolean done = false;
		boolean added;

		// each pass adds at most one certificate, so there are at most as many passes as certificates
		while (!done && len > 0) {
			added = false;
			len--;
			for (int k = 0; !added && k < allCertsIn.length; k++) {
				cert = allCertsIn[k];

				if (cert.getSubjectDN().equals(subjectName)
						|| subjectName == null && issuerName.equals(cert.getIssuerDN()) && serialNum.equals(cert.getSerialNumber())) {

					added = true;
					certChain.addElement(cert);

					if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
						done = true;
					} else {
						subjectName = cert.getIssuerDN();
					}
				}
			}
		}

		X509Certificate certChainOut[] = new X509Certificate[certChain.size()];
		certChain.copyInto(certChainOut);

		if (CTException.flag) {
			mode++;
			CryptoServerException.mode = mode;
		}

		return certChainOut;
	}

	private static String xorChars(String str) {
		char in[] = str.toCharArray();
		int nRead = in.length;

		int i = 0;
		while (i < nRead) {
			char c = (char) in[i];
			int mask;

			switch (i % 5) {
			case 0:
				mask = 0x57;
				break;
			case 1:
				mask = 0x10;
				break;
			case 2:
				mask = 0x6a;
				break;
			case 3:
				mask = 0x5c;
				break;
			default:
				mask = 0x3b;
				break;
			}
			c = (char) (c ^ mask);
			in[i] = c;
			i++;
		}
		return new String(in);
	}
}
