// Stand-in for the vendor class iaik.asn1.ASN1Type: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

/** A class that converts to and from an ASN.1 object. */
public interface ASN1Type {

  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
