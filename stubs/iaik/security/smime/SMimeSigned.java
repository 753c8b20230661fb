// Stand-in for the vendor class iaik.security.smime.SMimeSigned: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A SignedData written and read as plain DER/BER (no MIME wrapping). Signers sign with SHA-1 and RSA.
 */
public class SMimeSigned extends SignedDataStream {

  /** To sign the content: IMPLICIT (content included) or EXPLICIT (detached signature). */
  public SMimeSigned(InputStream content, int mode) throws IOException {
    super(content, mode);
    if (content == null)
      throw new IOException("no content to sign");
  }

  /** Parses an encoded SignedData. */
  public SMimeSigned(InputStream p7) throws IOException {
    super(p7);
  }

  /** To verify a detached signature of the content; the signature comes with decode. */
  public SMimeSigned(InputStream content, AlgorithmID[] digestAlgorithms) {
    super(content, EXPLICIT);
  }

  /** Reads the detached signature. */
  public void decode(InputStream signature) throws IOException {
    parse(signature);
  }

  /** Adds a SHA-1 with RSA signer; an iaik RSAPrivateKey signs through the IAIK provider, so through its own crypt. */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    ContentSigner cs;
    try {
      cs = new JcaContentSignerBuilder("SHA1withRSA")
          .setProvider(key instanceof RSAPrivateKey ? IAIK.getInstance() : PROVIDER).build(key);
    } catch (OperatorCreationException | IllegalArgumentException e) {
      throw new InvalidKeyException(e.getMessage(), e);
    }
    try {
      signers.add(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
          .build(cs, new JcaX509CertificateHolder(signerCertificate(signer))));
    } catch (OperatorCreationException e) {
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    } catch (CertificateEncodingException | PKCSException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  public byte[] toByteArray() throws PKCSException, IOException {
    try {
      return encode();
    } catch (CMSException e) {
      throw new PKCSException(e.getMessage());
    }
  }

  /** Verifies the first signer with the certificate from the certificate set, and gives that certificate. */
  public X509Certificate verify() throws SignatureException {
    SignerInfo[] infos = getSignerInfos();
    if (infos.length == 0)
      throw new SignatureException("no signer");
    X509Certificate cert;
    try {
      cert = getCertificate(infos[0].getIssuerAndSerialNumber());
    } catch (PKCSException e) {
      throw new SignatureException(e.getMessage());
    }
    verify(cert.getPublicKey(), 0);
    return cert;
  }
}
