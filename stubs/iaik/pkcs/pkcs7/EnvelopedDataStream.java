// Stand-in for the vendor class iaik.pkcs.pkcs7.EnvelopedDataStream: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import iaik.security.rsa.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.util.BigIntegers;

/**
 * PKCS#7/CMS EnvelopedData parsed from an encoded ContentInfo; getInputStream gives the encrypted
 * content until a recipient's key has decrypted it, then the plain content.
 */
public class EnvelopedDataStream {

  protected static final Provider PROVIDER = SignedDataStream.PROVIDER;

  protected InputStream content;
  protected CMSEnvelopedData envelopedData; // the parsed EnvelopedData, if any

  protected EnvelopedDataStream() {
  }

  protected EnvelopedDataStream(InputStream p7) throws IOException {
    try {
      envelopedData = new CMSEnvelopedData(p7);
      content = new ByteArrayInputStream(EnvelopedData.getInstance(envelopedData.toASN1Structure().getContent())
          .getEncryptedContentInfo().getEncryptedContent().getOctets());
    } catch (CMSException | RuntimeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public RecipientInfo[] getRecipientInfos() {
    List<RecipientInfo> infos = new ArrayList<RecipientInfo>();
    if (envelopedData != null)
      for (RecipientInformation r : envelopedData.getRecipientInfos().getRecipients())
        infos.add(new RecipientInfo(r));
    return infos.toArray(new RecipientInfo[0]);
  }

  public InputStream getInputStream() {
    return content;
  }

  /**
   * Decrypts the content key of recipient number index with the private key and the content with it.
   * The RSA private operation of an iaik RSAPrivateKey (a smart card key, for one) is its own crypt.
   */
  protected void decryptContent(final PrivateKey key, int index) throws CMSException, InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException("no private key");
    RecipientInformation recipient = getRecipientInfos()[index].recipient;
    JceKeyTransEnvelopedRecipient r = !(key instanceof RSAPrivateKey) ? new JceKeyTransEnvelopedRecipient(key)
        : new JceKeyTransEnvelopedRecipient(key) {
          protected Key extractSecretKey(AlgorithmIdentifier keyAlg, AlgorithmIdentifier contentAlg, byte[] encryptedKey)
              throws CMSException {
            RSAPrivateKey rsa = (RSAPrivateKey) key;
            int len = (rsa.getModulus().bitLength() + 7) / 8;
            byte[] block; // PKCS#1 v1.5 type 2: 00 02 <nonzero padding> 00 <key>
            try {
              block = BigIntegers.asUnsignedByteArray(len, rsa.crypt(new BigInteger(1, encryptedKey)));
            } catch (RuntimeException e) {
              throw new CMSException("private key operation failed: " + e.getMessage(), e);
            }
            int sep = 2;
            while (sep < len && block[sep] != 0)
              sep++;
            if (block[0] != 0 || block[1] != 2 || sep < 10 || sep >= len - 1)
              throw new CMSException("content key does not decrypt");
            return new SecretKeySpec(block, sep + 1, len - sep - 1, contentAlg.getAlgorithm().getId());
          }
        };
    r.setProvider(PROVIDER);
    content = new ByteArrayInputStream(recipient.getContent(r));
  }
}
