// Stand-in for the vendor class iaik.x509.X509ExtensionInitException: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

/** An extension's value cannot be read into its extension class. */
public class X509ExtensionInitException extends X509ExtensionException {

  public X509ExtensionInitException(String message) {
    super(message);
  }
}
