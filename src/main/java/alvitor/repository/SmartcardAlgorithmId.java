/*
 * Extends an algorithm identifier so that asking it for a signature engine returns a
 * DigestRsaSignature bound to SHA or MD5. The choice is made by comparing the implementation name
 * with constants produced by a private helper. That helper XORs each character with a repeating
 * five-entry key.
 */
package alvitor.repository;

import iaik.asn1.structures.AlgorithmID;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;

class SmartcardAlgorithmId extends AlgorithmID {

  final SmartcardRepository repository;

  public SmartcardAlgorithmId (SmartcardRepository repository, String standardName, String oid, String implementationName) {
    super(standardName, oid, implementationName);
    this.repository = repository;
  }
  /**
   * @see iaik.asn1.structures.AlgorithmID#getSignatureInstance()
   */
  public Signature getSignatureInstance () throws NoSuchAlgorithmException {
    // Two decoded names map to SHA and one maps to MD5; any other implementation name yields null
    // rather than an exception.
    String implName = getImplementationName();
    if (implName.equals(decodeString("")) || implName.equals(decodeString("")))
      return new DigestRsaSignature(null, AlgorithmID.sha);

    if (implName.equals(decodeString("")))
      return new DigestRsaSignature(null, AlgorithmID.md5);

    // not supported
    return null;
  }

  /**
   * Works on the char array from toCharArray. The outer loop alternates between two kinds of pass.
   * A flag-set pass returns once i reaches the length, or else clears the flag. The next pass XORs
   * character i with the key entry for i % 5 and sets the flag again. The inner loop always leaves
   * after one character, because l is nonzero whenever it runs.
   */
  private static String decodeString (String string) {
    char[] data = string.toCharArray();
    int l = data.length;
    boolean bool = l != 1;
    int i = 0;
    do
      if (bool) {
        if (i >= l) return new String(data);
        bool = false;
      } else {
        char[] chars = data;
        int j = i;
        do {
          char c = chars[j];
          char c1;
          // The key repeats with period five; for example, the character at index 6 uses the entry
          // for 6 % 5 = 1.
          switch (i % 5) {
            case 0:
              c1 = 'o';
              break;
            case 1:
              c1 = 50;
              break;
            case 2:
              c1 = 's';
              break;
            case 3:
              c1 = 11;
              break;
            default:
              c1 = '6';
              break;
          }
          chars[j] = (char)(c ^ c1);
          i++;
          if (l != 0) {
            bool = true;
            break;
          }
          chars = data;
          j = l;
        } while (true);
      }
    while (true);
  }
}
