// Stand-in for the vendor class iaik.x509.extensions.ExtendedKeyUsage: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/** The certificate extension extKeyUsage (2.5.29.37). */
public class ExtendedKeyUsage extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");

  private ObjectID[] keyPurposeIDs = new ObjectID[0];

  public ExtendedKeyUsage() {
  }

  public ObjectID[] getKeyPurposeIDs() {
    return keyPurposeIDs;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(obj.toParsedPrimitive());
      keyPurposeIDs = new ObjectID[seq.size()];
      for (int i = 0; i < keyPurposeIDs.length; i++) {
        keyPurposeIDs[i] = new ObjectID(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(i)).getId());
      }
    } catch (RuntimeException e) {
      throw new X509ExtensionException("not an extended key usage: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ObjectID id : keyPurposeIDs) {
      v.add(new ASN1ObjectIdentifier(id.getID()));
    }
    return ASN1Object.fromASN1(new DERSequence(v));
  }
}
