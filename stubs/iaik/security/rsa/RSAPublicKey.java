// Stand-in for the vendor class iaik.security.rsa.RSAPublicKey: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** An RSA public key (modulus, public exponent); X.509 SubjectPublicKeyInfo encoding; equal by value. */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  /** From an X.509 SubjectPublicKeyInfo encoding. */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    try {
      SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
      if (!PKCSObjectIdentifiers.rsaEncryption.equals(spki.getAlgorithm().getAlgorithm())) {
        throw new InvalidKeyException("not an RSA key: " + spki.getAlgorithm().getAlgorithm());
      }
      org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(spki.parsePublicKey());
      modulus = k.getModulus();
      publicExponent = k.getPublicExponent();
    } catch (IOException | RuntimeException e) {
      throw new InvalidKeyException("cannot decode RSA public key: " + e);
    }
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "X.509";
  }

  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
          new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** The bit length of the modulus. */
  public int getLength() {
    return modulus.bitLength();
  }

  public boolean equals(Object o) {
    if (!(o instanceof java.security.interfaces.RSAPublicKey)) {
      return false;
    }
    java.security.interfaces.RSAPublicKey k = (java.security.interfaces.RSAPublicKey) o;
    return modulus.equals(k.getModulus()) && publicExponent.equals(k.getPublicExponent());
  }

  public int hashCode() {
    return modulus.hashCode() ^ publicExponent.hashCode();
  }

  public String toString() {
    return "RSA public key (" + getLength() + " bits)\n modulus: " + modulus.toString(16)
        + "\n public exponent: " + publicExponent.toString(16);
  }
}
