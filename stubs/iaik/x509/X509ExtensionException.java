// Stand-in for the vendor class iaik.x509.X509ExtensionException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

/** An extension cannot be encoded, decoded or added. */
public class X509ExtensionException extends Exception {

  public X509ExtensionException(String message) {
    super(message);
  }
}
