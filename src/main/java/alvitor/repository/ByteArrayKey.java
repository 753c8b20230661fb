package alvitor.repository;

class ByteArrayKey {

  public byte[] array = null;

  public ByteArrayKey (byte[] d) {
    array = d;
  }

  public boolean equals (Object other) {
    byte[] a1 = array;
    byte[] a2 = ((ByteArrayKey)other).array;
    if (a1.length != a2.length) return false;
    for (int i = 0; i < a1.length; i++) {
      if (a1[i] != a2[i]) return false;
    }
    return true;
  }

  public int hashCode () {
    return java.util.Arrays.hashCode(array);
  }

}
