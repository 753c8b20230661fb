/*
 * Checked exception that carries an optional detail message.
 */
package iaik.apps.trustmanager.certchain;

public class X509Exception extends Exception {

  public X509Exception () {
    super();
  }

  public X509Exception (String msg) {
    super(msg);
  }

}
