// Stand-in for the vendor class iaik.security.provider.IAIK: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.security.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.List;

import iaik.security.rsa.RSAPrivateKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * The JCA provider "IAIK": message digests handed on to the JDK, and PKCS#1 v1.5 RSA signatures whose private
 * step is {@link RSAPrivateKey#crypt(BigInteger)} (so a key subclass decides where it happens).
 */
public class IAIK extends Provider {

  private static final long serialVersionUID = 1L;

  // JCA name, aliases, digest OID (for the RSA signatures)
  private static final String[][] DIGESTS = {
      {"SHA-1", "SHA", "SHA1", "1.3.14.3.2.26", "OID.1.3.14.3.2.26"},
      {"MD5", "1.2.840.113549.2.5", "OID.1.2.840.113549.2.5"},
      {"SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1", "OID.2.16.840.1.101.3.4.2.1"}};

  // signature name, digest, signature OID, aliases
  private static final String[][] SIGNATURES = {
      {"SHA1withRSA", "SHA-1", "1.2.840.113549.1.1.5", "SHAwithRSA", "SHA1withRSAEncryption"},
      {"MD5withRSA", "MD5", "1.2.840.113549.1.1.4", "MD5withRSAEncryption"},
      {"SHA256withRSA", "SHA-256", "1.2.840.113549.1.1.11", "SHA256withRSAEncryption"}};

  private static final IAIK INSTANCE = new IAIK();

  /**
   * Registers only the three message digests and three PKCS#1 v1.5 RSA signatures listed above,
   * unlike the IAIK provider, which also offers ciphers, key generators, further digests and other
   * services.
   */
  public IAIK() {
    super("IAIK", "1.0", "stand-in provider: digests from the JDK, RSA signatures through RSAPrivateKey.crypt");
    for (String[] d : DIGESTS) {
      final String std = d[0];
      putService(new Service(this, "MessageDigest", std, IAIK.class.getName() + "$Digest",
          List.of(Arrays.copyOfRange(d, 1, d.length)), null) {
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
          // Each digest object comes from another provider (the first installed one that
          // implements it, else a fresh Bouncy Castle provider), whereas the IAIK provider
          // computes its digests with its own implementations.
          return MessageDigest.getInstance(std, jdk("MessageDigest", std));
        }
      });
    }
    for (String[] s : SIGNATURES) {
      final String digest = s[1];
      String[] aliases = new String[s.length - 1];
      aliases[0] = s[2];
      aliases[1] = "OID." + s[2];
      System.arraycopy(s, 3, aliases, 2, s.length - 3);
      putService(new Service(this, "Signature", s[0], RSASignature.class.getName(), List.of(aliases), null) {
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
          return new RSASignature(digest);
        }
      });
    }
  }

  /** The shared instance (usable without registering it). */
  public static IAIK getInstance() {
    Provider p = Security.getProvider("IAIK");
    return p instanceof IAIK ? (IAIK) p : INSTANCE;
  }

  /** Registers the provider (once) at the end of the JCA list. */
  public static void addAsProvider() {
    synchronized (IAIK.class) {
      if (Security.getProvider("IAIK") == null) {
        Security.addProvider(INSTANCE);
      }
    }
  }

  // the first provider other than this one that implements the algorithm
  static Provider jdk(String type, String alg) throws NoSuchAlgorithmException {
    for (Provider p : Security.getProviders()) {
      if (!(p instanceof IAIK) && p.getService(type, alg) != null) {
        return p;
      }
    }
    Provider bc = new org.bouncycastle.jce.provider.BouncyCastleProvider();
    if (bc.getService(type, alg) != null) {
      return bc;
    }
    throw new NoSuchAlgorithmException(type + " " + alg + " not available");
  }

  static ASN1ObjectIdentifier digestOid(String digest) {
    for (String[] d : DIGESTS) {
      if (d[0].equals(digest)) {
        for (String a : d) {
          if (Character.isDigit(a.charAt(0))) {
            return new ASN1ObjectIdentifier(a);
          }
        }
      }
    }
    throw new IllegalArgumentException(digest);
  }

  /** PKCS#1 v1.5 RSA signature; the private step goes through RSAPrivateKey.crypt. */
  static final class RSASignature extends SignatureSpi {
    private final String digestName;
    private MessageDigest md;
    private RSAPrivateKey privateKey;
    private java.security.interfaces.RSAPublicKey publicKey;

    RSASignature(String digestName) throws NoSuchAlgorithmException {
      this.digestName = digestName;
      this.md = MessageDigest.getInstance(digestName, jdk("MessageDigest", digestName));
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
      if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
        throw new InvalidKeyException("not an RSA public key");
      }
      publicKey = (java.security.interfaces.RSAPublicKey) key;
      privateKey = null;
      md.reset();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
      if (!(key instanceof java.security.interfaces.RSAPrivateKey)) {
        throw new InvalidKeyException("not an RSA private key");
      }
      privateKey = RSAPrivateKey.from((java.security.interfaces.RSAPrivateKey) key);
      publicKey = null;
      md.reset();
    }

    protected void engineUpdate(byte b) {
      md.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
      md.update(b, off, len);
    }

    // EMSA-PKCS1-v1_5 encoding of the digest for a modulus of k bytes
    private byte[] encode(int k) throws SignatureException {
      byte[] t;
      try {
        t = new DigestInfo(new AlgorithmIdentifier(digestOid(digestName), DERNull.INSTANCE), md.digest())
            .getEncoded(ASN1Encoding.DER);
      } catch (IOException e) {
        throw new SignatureException(e.toString());
      }
      if (k < t.length + 11) {
        throw new SignatureException("RSA key too short for " + digestName);
      }
      byte[] em = new byte[k];
      em[1] = 1;
      Arrays.fill(em, 2, k - t.length - 1, (byte) 0xff);
      System.arraycopy(t, 0, em, k - t.length, t.length);
      return em;
    }

    protected byte[] engineSign() throws SignatureException {
      if (privateKey == null) {
        throw new SignatureException("not initialized for signing");
      }
      BigInteger n = privateKey.getModulus();
      int k = (n.bitLength() + 7) / 8;
      BigInteger s = privateKey.crypt(new BigInteger(1, encode(k)));
      return toBytes(s, k);
    }

    protected boolean engineVerify(byte[] sig) throws SignatureException {
      if (publicKey == null) {
        throw new SignatureException("not initialized for verification");
      }
      BigInteger n = publicKey.getModulus();
      int k = (n.bitLength() + 7) / 8;
      byte[] expected = encode(k);
      BigInteger s = new BigInteger(1, sig);
      if (sig.length != k || s.compareTo(n) >= 0) {
        return false;
      }
      return MessageDigest.isEqual(expected, toBytes(s.modPow(publicKey.getPublicExponent(), n), k));
    }

    private static byte[] toBytes(BigInteger v, int k) throws SignatureException {
      byte[] b = v.toByteArray();
      if (b.length == k) {
        return b;
      }
      if (b.length > k) {
        if (b.length == k + 1 && b[0] == 0) {
          return Arrays.copyOfRange(b, 1, b.length);
        }
        throw new SignatureException("RSA result longer than the modulus");
      }
      byte[] r = new byte[k];
      System.arraycopy(b, 0, r, k - b.length, b.length);
      return r;
    }

    @Deprecated
    protected void engineSetParameter(String param, Object value) {
      throw new InvalidParameterException("no parameters");
    }

    @Deprecated
    protected Object engineGetParameter(String param) {
      throw new InvalidParameterException("no parameters");
    }
  }
}
