/*
 * Wraps a byte array so it can serve as a hash map key, with equality and hash code both based on
 * the array contents rather than on which array object it is.
 */
package alvitor.repository;

class ByteArrayKey {

  public byte[] array = null;

  public ByteArrayKey (byte[] d) {
    array = d;
  }

  public boolean equals (Object other) {
    byte[] mine = array;
    byte[] theirs = ((ByteArrayKey)other).array;
    if (mine.length != theirs.length) return false;
    for (int i = 0; i < mine.length; i++) {
      if (mine[i] != theirs[i]) return false;
    }
    return true;
  }

  public int hashCode () {
    return java.util.Arrays.hashCode(array);
  }

}
