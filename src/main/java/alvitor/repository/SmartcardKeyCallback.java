/*
 * Supplies a replacement PKCS#11 key object for an alias and identifier, or null.
 */
package alvitor.repository;

import com.ibm.pkcs11.PKCS11Object;

public abstract interface SmartcardKeyCallback
{
   public abstract PKCS11Object invalidKeyCallback(String keyAlias, byte[] keyIdentifier);
}
