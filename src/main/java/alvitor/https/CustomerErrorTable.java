/*
 * Implementations return customer error properties, starting from the initial Properties passed
 * in.
 */
package alvitor.https;

import java.util.Properties;

public interface CustomerErrorTable {
  public Properties getCustomerError(Properties initCustomerError);
}
