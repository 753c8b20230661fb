/*
 * Implements a java.security.Signature engine that hashes all input with a MessageDigest picked
 * from an AlgorithmID, then RSA-encrypts with the private key the DER encoding of a SEQUENCE
 * holding that AlgorithmID and the digest. Verifying reverses this: it decrypts with the public
 * key, parses the SEQUENCE, and checks both the algorithm OID and the digest bytes. The update
 * methods feed the shared digest field, and both engineSign and engineVerify finish it with
 * digest(), which also resets it for the next message.
 */
package alvitor.repository;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

class DigestRsaSignature

extends Signature {

  /**
   * Set only by engineInitSign; engineSign uses it as the encryption key.
   */
  private RSAPrivateKey privateKey;
  /**
   * Set only by engineInitVerify; engineVerify uses it as the decryption key.
   */
  private RSAPublicKey publicKey;
  private AlgorithmID algorithmId;
  /**
   * Set by the public-facing constructor; the private constructor leaves it null, which engineSign
   * checks for.
   */
  protected MessageDigest digest;

  protected boolean engineVerify(byte[] data) throws SignatureException {

    // Finishing the digest first resets it even when decryption or parsing below fails.
    byte[] computedDigest = digest.digest();
    byte[] decrypted = null;

    try {

      // Any failure in getInstance, init or doFinal is rethrown as a SignatureException carrying
      // the original message.
      Cipher cipher = Cipher.getInstance(DigestRsaSignature.decryptString(""));

      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      decrypted = cipher.doFinal(data);

    } catch (Exception e) {

      throw new SignatureException(e.toString());
    }

    byte[] bufferCompare = null;
    AlgorithmID decodedAlgorithmId = null;

    try {

      // the decrypted block is a SEQUENCE containing:
      // the digest's AlgorithmID
      // and an OCTET STRING containing the digest
      ASN1 asn1 = new ASN1(decrypted);

      // Component 0 must be the AlgorithmID and component 1 an OCTET STRING, the same layout
      // engineSign builds.
      decodedAlgorithmId = new AlgorithmID(asn1.getComponentAt(0));

      bufferCompare = (byte[]) asn1.getComponentAt(1).getValue();

    } catch (CodingException e) {

      throw new SignatureException(e.toString());
    }

    // check
    if (!algorithmId.getAlgorithm().equals(decodedAlgorithmId.getAlgorithm())) {

      return false;
    }

    if (bufferCompare == null) {

      return false;
    }

    // isEqual also checks lengths, so a digest of another length gives false.
    return MessageDigest.isEqual(computedDigest, bufferCompare);
  }

  protected void engineUpdate(byte[] data, int offset, int length) {

    digest.update(data, offset, length);
  }

  protected void engineUpdate(byte b) {

    digest.update(b);
  }

  protected byte[] engineSign() throws SignatureException {

    if (digest == null) {

      throw new SignatureException(DigestRsaSignature.decryptString(""));
    }

    // Returns the hash of everything passed to engineUpdate and resets the digest.
    byte[] dataDigest = digest.digest();

    // create SEQUENCE of algorithm and digest
    ConstructedType seq = new SEQUENCE();

    // ADD algorithm
    seq.addComponent(algorithmId.toASN1Object());
    OCTET_STRING octetString = new OCTET_STRING(dataDigest);

    // ADD digest
    seq.addComponent(octetString);

    // seq is now SEQUENCE, of SEQUENCE containing OID of type; and OCTET
    // STRING containing data
    try {

      Cipher cipher = Cipher.getInstance(DigestRsaSignature.decryptString(""));

      cipher.init(Cipher.ENCRYPT_MODE, privateKey);

      // The DER bytes, not the digest alone, are what the cipher encrypts.
      ASN1 asn1 = new ASN1(seq);

      // encrypt the DER encoding
      return cipher.doFinal(asn1.toByteArray());

    } catch (Exception e) {

      throw new SignatureException(DigestRsaSignature.decryptString("") + e.toString());
    }
  }

  protected void engineSetParameter(String parameter, Object object)

  throws InvalidParameterException {

    // Parameters are not supported; every call throws.
    throw new InvalidParameterException(DigestRsaSignature.decryptString(""));
  }

  protected void engineInitVerify(PublicKey publicKey)

  throws InvalidKeyException {

    // Rebuilding from the encoded form lets any PublicKey whose encoding RSAPublicKey accepts be
    // used.
    this.publicKey = new RSAPublicKey(publicKey.getEncoded());
  }

  protected void engineInitSign(PrivateKey privateKey)

  throws InvalidKeyException {

    // A key of another class fails this cast with ClassCastException.
    this.privateKey = (RSAPrivateKey) privateKey;
  }

  protected Object engineGetParameter(String parameter)

  throws InvalidParameterException {

    throw new InvalidParameterException(DigestRsaSignature.decryptString(""));
  }

  protected DigestRsaSignature(SmartcardRepository smartcardRepository, AlgorithmID algorithmIdIn)

  throws NoSuchAlgorithmException {

    // The provider name is the algorithm name plus a suffix; the digest is looked up by the same
    // name, so an unknown name gives NoSuchAlgorithmException.
    super(algorithmIdIn.getName() + DigestRsaSignature.decryptString(""));

    algorithmId = algorithmIdIn;
    digest = MessageDigest.getInstance(algorithmId.getName());
  }

  private DigestRsaSignature(SmartcardRepository smartcardRepository) {

    super(DigestRsaSignature.decryptString(""));
  }

  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    // The key depends on position modulo 5; for example index 7 gives 7 % 5 = 2, so that char is
    // XORed with 36.
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 37;
          break;
        case 1:
          chars[j] ^= 103;
          break;
        case 2:
          chars[j] ^= 36;
          break;
        case 3:
          chars[j] ^= 75;
          break;
        default:
          chars[j] ^= 90;
      }

    return new String(chars);
  }
}
