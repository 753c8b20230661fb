// Stand-in for the vendor class iaik.asn1.ASN: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

/** An ASN.1 type: universal types are shared constants, context-specific tags get their own instance. */
public class ASN {

  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UNKNOWN = new ASN(-1, "UNKNOWN");

  private final int tag;
  private final String name;

  ASN(int tag, String name) {
    this.tag = tag;
    this.name = name;
  }

  /** The tag number (for a context-specific type, the context tag). */
  public int getTag() {
    return tag;
  }

  public String toString() {
    return name;
  }
}
