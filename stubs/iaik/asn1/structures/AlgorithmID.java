// Stand-in for the vendor class iaik.asn1.structures.AlgorithmID: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.security.provider.IAIK;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/** An algorithm identifier: OID, standard name and the JCA name of its implementation. */
public class AlgorithmID {

  public static final AlgorithmID sha = new AlgorithmID("SHA", "1.3.14.3.2.26", "SHA");
  public static final AlgorithmID sha1 = new AlgorithmID("SHA", "1.3.14.3.2.26", "SHA-1");
  public static final AlgorithmID md5 = new AlgorithmID("MD5", "1.2.840.113549.2.5", "MD5");
  public static final AlgorithmID rsaEncryption = new AlgorithmID("rsaEncryption", "1.2.840.113549.1.1.1", "RSA");
  public static final AlgorithmID md5WithRSAEncryption =
      new AlgorithmID("md5WithRSAEncryption", "1.2.840.113549.1.1.4", "MD5withRSA");
  public static final AlgorithmID sha1WithRSAEncryption =
      new AlgorithmID("sha1WithRSAEncryption", "1.2.840.113549.1.1.5", "SHA1withRSA");
  public static final AlgorithmID sha256WithRSAEncryption =
      new AlgorithmID("sha256WithRSAEncryption", "1.2.840.113549.1.1.11", "SHA256withRSA");
  public static final AlgorithmID des_EDE3_CBC = new AlgorithmID("DES-EDE3-CBC", "1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding");

  private static final AlgorithmID[] KNOWN = {
      sha1, md5, rsaEncryption, md5WithRSAEncryption, sha1WithRSAEncryption, des_EDE3_CBC,
      new AlgorithmID("SHA-256", "2.16.840.1.101.3.4.2.1", "SHA-256"), sha256WithRSAEncryption };

  private ObjectID algorithm;
  private String name;
  private String implementationName;
  private ASN1Encodable parameters;

  public AlgorithmID(String standardName, String oid, String implementationName) {
    this.name = standardName;
    this.algorithm = new ObjectID(oid, standardName);
    this.implementationName = implementationName;
    // algorithms whose parameters are NULL; 3DES-CBC carries an IV given when it is used
    this.parameters = oid.equals("1.2.840.113549.3.7") ? null : DERNull.INSTANCE;
  }

  /** Decodes an AlgorithmIdentifier SEQUENCE. */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    AlgorithmIdentifier ai;
    try {
      ai = AlgorithmIdentifier.getInstance(obj.toParsedPrimitive());
    } catch (RuntimeException e) {
      throw new CodingException("not an AlgorithmIdentifier: " + e.getMessage());
    }
    String oid = ai.getAlgorithm().getId();
    this.name = oid;
    this.implementationName = oid;
    for (AlgorithmID k : KNOWN) {
      if (k.algorithm.getID().equals(oid)) {
        this.name = k.name;
        this.implementationName = k.implementationName;
      }
    }
    this.algorithm = new ObjectID(oid, name);
    this.parameters = ai.getParameters();
  }

  public ObjectID getAlgorithm() {
    return algorithm;
  }

  /** The JCA name (for a digest, accepted by MessageDigest.getInstance). */
  public String getName() {
    return implementationName;
  }

  public String getImplementationName() {
    return implementationName;
  }

  /** A Signature for this algorithm from the "IAIK" provider (private RSA step through the key's crypt). */
  public Signature getSignatureInstance() throws NoSuchAlgorithmException {
    return Signature.getInstance(implementationName, IAIK.getInstance());
  }

  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(toAlgorithmIdentifier());
  }

  /** Bouncy Castle's form. */
  public AlgorithmIdentifier toAlgorithmIdentifier() {
    return new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithm.getID()), parameters);
  }

  public boolean equals(Object o) {
    return o instanceof AlgorithmID && ((AlgorithmID) o).algorithm.equals(algorithm);
  }

  public int hashCode() {
    return algorithm.hashCode();
  }

  public String toString() {
    return name;
  }
}
