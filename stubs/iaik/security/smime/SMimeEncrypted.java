// Stand-in for the vendor class iaik.security.smime.SMimeEncrypted: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * An EnvelopedData written and read as plain DER (no MIME wrapping), with key transport to each recipient's certificate.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  private OutputEncryptor encryptor;
  private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();

  /** Parses an encoded EnvelopedData. */
  public SMimeEncrypted(InputStream p7) throws IOException {
    super(p7);
  }

  /** To encrypt the content with the cipher given; keyLength -1 takes the cipher's own key length. */
  public SMimeEncrypted(InputStream content, AlgorithmID contentEncAlg, int keyLength) throws NoSuchAlgorithmException {
    this.content = content;
    ASN1ObjectIdentifier oid = oid(contentEncAlg);
    try {
      encryptor = (keyLength < 0 ? new JceCMSContentEncryptorBuilder(oid) : new JceCMSContentEncryptorBuilder(oid, keyLength))
          .setProvider(PROVIDER).build();
    } catch (CMSException | IllegalArgumentException e) {
      throw new NoSuchAlgorithmException(e.getMessage(), e);
    }
  }

  public SMimeEncrypted(byte[] content, AlgorithmID contentEncAlg, int keyLength) throws NoSuchAlgorithmException {
    this(new ByteArrayInputStream(content), contentEncAlg, keyLength);
  }

  public void addRecipient(X509Certificate cert, AlgorithmID keyEncAlg) throws SMimeException, NoSuchAlgorithmException {
    try {
      generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert,
          new AlgorithmIdentifier(oid(keyEncAlg), DERNull.INSTANCE)).setProvider(PROVIDER));
    } catch (CertificateEncodingException e) {
      throw new SMimeException(e.getMessage());
    }
  }

  /** Decrypts the content key of recipient number index with the private key; then getInputStream gives the content. */
  public void decryptSymmetricKey(PrivateKey key, int index) throws SMimeException, InvalidKeyException {
    try {
      decryptContent(key, index);
    } catch (CMSException e) {
      throw new SMimeException(e.getMessage());
    }
  }

  public byte[] toByteArray() throws IOException {
    try {
      return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), encryptor)
          .toASN1Structure().getEncoded(ASN1Encoding.DER);
    } catch (CMSException | RuntimeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream out) throws IOException {
    out.write(toByteArray());
  }

  private static ASN1ObjectIdentifier oid(AlgorithmID alg) throws NoSuchAlgorithmException {
    try {
      return new ASN1ObjectIdentifier(alg.getAlgorithm().getID());
    } catch (RuntimeException e) {
      throw new NoSuchAlgorithmException(String.valueOf(alg));
    }
  }
}
