// Stand-in for the vendor class iaik.x509.extensions.SubjectAltName: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/** The certificate extension subjectAltName (2.5.29.17). */
public class SubjectAltName extends V3Extension {

  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");

  private GeneralNames generalNames = new GeneralNames();

  public SubjectAltName() {
  }

  public SubjectAltName(GeneralNames generalNames) {
    this.generalNames = generalNames;
  }

  public GeneralNames getGeneralNames() {
    return generalNames;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      generalNames = new GeneralNames(obj);
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    return ASN1Object.fromASN1(generalNames.toGeneralNames());
  }
}
