// Stand-in for the vendor class iaik.security.rsa.RSAKeyPairGenerator: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

/** Generates RSA key pairs (by the JDK) as this package's key classes. */
public class RSAKeyPairGenerator extends KeyPairGenerator {

  private int strength = 2048;
  private BigInteger publicExponent = RSAKeyGenParameterSpec.F4;
  private SecureRandom random;

  public RSAKeyPairGenerator() {
    super("RSA");
  }

  /** Key size in bits, public exponent (null: 65537) and random source. */
  public void initialize(int strength, BigInteger publicExponent, SecureRandom random) {
    this.strength = strength;
    this.publicExponent = publicExponent == null ? RSAKeyGenParameterSpec.F4 : publicExponent;
    this.random = random;
  }

  public KeyPair generateKeyPair() {
    try {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
      RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(strength, publicExponent);
      if (random != null) {
        g.initialize(spec, random);
      } else {
        g.initialize(spec);
      }
      KeyPair kp = g.generateKeyPair();
      RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
      return new KeyPair(new iaik.security.rsa.RSAPublicKey(pub.getModulus(), pub.getPublicExponent()),
          RSAPrivateKey.from((RSAPrivateCrtKey) kp.getPrivate()));
    } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException | InvalidAlgorithmParameterException e) {
      throw new IllegalArgumentException("cannot generate RSA key pair: " + e.getMessage(), e);
    }
  }
}
