// Stand-in for the vendor class iaik.security.rsa.RSAPrivateKey: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private CRT key; PKCS#8 encoding. The private RSA operation is {@link #crypt(BigInteger)}: the
 * "IAIK" provider's RSA signature and cipher engines call it, so a subclass can do it elsewhere (e.g. a card).
 */
public class RSAPrivateKey implements java.security.interfaces.RSAPrivateCrtKey {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;

  protected RSAPrivateKey() {
  }

  public RSAPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
                       BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP,
                       BigInteger primeExponentQ, BigInteger crtCoefficient) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
    this.privateExponent = privateExponent;
    this.primeP = primeP;
    this.primeQ = primeQ;
    this.primeExponentP = primeExponentP;
    this.primeExponentQ = primeExponentQ;
    this.crtCoefficient = crtCoefficient;
  }

  /** A key of modulus and private exponent only (no CRT values). */
  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) {
    this(modulus, null, privateExponent, null, null, null, null, null);
  }

  /** From a PKCS#8 encoding. */
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    decode(encoded);
  }

  /** Copies any RSA private (CRT) key. */
  public static RSAPrivateKey from(java.security.interfaces.RSAPrivateKey key) {
    if (key instanceof RSAPrivateKey) {
      return (RSAPrivateKey) key;
    }
    if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
      java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) key;
      return new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
          k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
    }
    return new RSAPrivateKey(key.getModulus(), key.getPrivateExponent());
  }

  /** The raw private RSA operation: input^d mod n (by CRT when the primes are known). */
  public BigInteger crypt(BigInteger input) {
    BigInteger p = getPrimeP();
    BigInteger q = getPrimeQ();
    BigInteger dP = getPrimeExponentP();
    BigInteger dQ = getPrimeExponentQ();
    BigInteger qInv = getCrtCoefficient();
    if (p == null || q == null || dP == null || dQ == null || qInv == null) {
      return input.modPow(getPrivateExponent(), getModulus());
    }
    BigInteger m1 = input.mod(p).modPow(dP, p);
    BigInteger m2 = input.mod(q).modPow(dQ, q);
    BigInteger h = qInv.multiply(m1.subtract(m2)).mod(p);
    return m2.add(q.multiply(h));
  }

  protected void decode(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo pki = PrivateKeyInfo.getInstance(encoded);
      if (!PKCSObjectIdentifiers.rsaEncryption.equals(pki.getPrivateKeyAlgorithm().getAlgorithm())) {
        throw new InvalidKeyException("not an RSA key: " + pki.getPrivateKeyAlgorithm().getAlgorithm());
      }
      org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(pki.parsePrivateKey());
      modulus = k.getModulus();
      publicExponent = k.getPublicExponent();
      privateExponent = k.getPrivateExponent();
      primeP = k.getPrime1();
      primeQ = k.getPrime2();
      primeExponentP = k.getExponent1();
      primeExponentQ = k.getExponent2();
      crtCoefficient = k.getCoefficient();
    } catch (IOException | RuntimeException e) {
      throw new InvalidKeyException("cannot decode RSA private key: " + e);
    }
  }

  protected byte[] encode() {
    try {
      return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
          new org.bouncycastle.asn1.pkcs.RSAPrivateKey(getModulus(), nz(getPublicExponent()), getPrivateExponent(),
              nz(getPrimeP()), nz(getPrimeQ()), nz(getPrimeExponentP()), nz(getPrimeExponentQ()),
              nz(getCrtCoefficient()))).getEncoded(ASN1Encoding.DER);
    } catch (IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  private static BigInteger nz(BigInteger b) {
    return b == null ? BigInteger.ZERO : b;
  }

  public byte[] getEncoded() {
    return encode();
  }

  public String getFormat() {
    return "PKCS#8";
  }

  public String getAlgorithm() {
    return "RSA";
  }

  /** The matching public key. */
  public PublicKey getPublicKey() {
    return new RSAPublicKey(getModulus(), getPublicExponent());
  }

  /** The bit length of the modulus. */
  public int getLength() {
    return getModulus().bitLength();
  }

  public BigInteger getModulus() {
    return modulus;
  }

  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  public BigInteger getPrimeP() {
    return primeP;
  }

  public BigInteger getPrimeQ() {
    return primeQ;
  }

  public BigInteger getPrimeExponentP() {
    return primeExponentP;
  }

  public BigInteger getPrimeExponentQ() {
    return primeExponentQ;
  }

  public BigInteger getCrtCoefficient() {
    return crtCoefficient;
  }

  public String toString() {
    return "RSA private key (" + getLength() + " bits)";
  }
}
