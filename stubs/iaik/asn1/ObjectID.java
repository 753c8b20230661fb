// Stand-in for the vendor class iaik.asn1.ObjectID: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/** ASN.1 OBJECT IDENTIFIER, equal by its dotted value. */
public class ObjectID extends ASN1Object {

  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
  public static final ObjectID surName = new ObjectID("2.5.4.4", "surName");
  public static final ObjectID country = new ObjectID("2.5.4.6", "countryName");
  public static final ObjectID locality = new ObjectID("2.5.4.7", "localityName");
  public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvinceName");
  public static final ObjectID streetAddress = new ObjectID("2.5.4.9", "streetAddress");
  public static final ObjectID organization = new ObjectID("2.5.4.10", "organizationName");
  public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnitName");
  public static final ObjectID title = new ObjectID("2.5.4.12", "title");
  public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName");
  public static final ObjectID initials = new ObjectID("2.5.4.43", "initials");
  public static final ObjectID generationQualifier = new ObjectID("2.5.4.44", "generationQualifier");
  public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45", "x500UniqueIdentifier");
  public static final ObjectID dnQualifier = new ObjectID("2.5.4.46", "dnQualifier");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress");
  public static final ObjectID domainComponent = new ObjectID("0.9.2342.19200300.100.1.25", "domainComponent");

  private final String id;
  private final String name;

  public ObjectID(String id) {
    this(id, id);
  }

  public ObjectID(String id, String name) {
    this.id = id;
    this.name = name;
  }

  /** The dotted form, e.g. "2.5.4.3". */
  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ASN getAsnType() {
    return ASN.ObjectID;
  }

  public Object getValue() {
    return id;
  }

  public ASN1Primitive toASN1Primitive() {
    return new ASN1ObjectIdentifier(id);
  }

  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return name;
  }
}
