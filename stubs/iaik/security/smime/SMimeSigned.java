// Stand-in for the vendor class iaik.security.smime.SMimeSigned: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.BigIntegers;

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

  /** Adds a SHA-1 with RSA signer; an iaik RSAPrivateKey signs through its own crypt. */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber signer)
      throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    ContentSigner cs;
    if (key instanceof RSAPrivateKey) {
      cs = new CryptSigner((RSAPrivateKey) key);
    } else {
      try {
        cs = new JcaContentSignerBuilder("SHA1withRSA").setProvider(PROVIDER).build(key);
      } catch (OperatorCreationException | IllegalArgumentException e) {
        throw new InvalidKeyException(e.getMessage(), e);
      }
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

  public void writeTo(OutputStream out) throws IOException {
    super.writeTo(out);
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

  // SHA-1 with RSA, PKCS#1 v1.5: the DigestInfo block goes through the key's crypt
  private static final class CryptSigner implements ContentSigner {
    private final RSAPrivateKey key;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    CryptSigner(RSAPrivateKey key) {
      this.key = key;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
      return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
    }

    public OutputStream getOutputStream() {
      return data;
    }

    public byte[] getSignature() {
      try {
        byte[] info = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
            MessageDigest.getInstance("SHA-1").digest(data.toByteArray())).getEncoded(ASN1Encoding.DER);
        data.reset();
        int len = (key.getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[len]; // 00 01 FF..FF 00 DigestInfo
        block[1] = 1;
        Arrays.fill(block, 2, len - info.length - 1, (byte) 0xff);
        System.arraycopy(info, 0, block, len - info.length, info.length);
        return BigIntegers.asUnsignedByteArray(len, key.crypt(new BigInteger(1, block)));
      } catch (GeneralSecurityException | IOException e) {
        throw new RuntimeOperatorException(e.getMessage(), e);
      }
    }
  }
}
