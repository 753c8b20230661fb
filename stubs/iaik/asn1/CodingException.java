// Stand-in for the vendor class iaik.asn1.CodingException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

/** Thrown when ASN.1 data cannot be encoded or decoded. */
public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
