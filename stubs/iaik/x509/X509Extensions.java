// Stand-in for the vendor class iaik.x509.X509Extensions: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.x509;

import java.util.Enumeration;
import java.util.Vector;

import iaik.asn1.ObjectID;

/** A list of extensions. */
public class X509Extensions {

  private final Vector<V3Extension> extensions = new Vector<>();

  public X509Extensions() {
  }

  /** Adds the extension, replacing one of the same OID. */
  public void addExtension(V3Extension extension) {
    removeExtension(extension.getObjectID());
    extensions.addElement(extension);
  }

  public boolean removeExtension(ObjectID oid) {
    for (V3Extension e : extensions) {
      if (e.getObjectID().equals(oid)) {
        return extensions.remove(e);
      }
    }
    return false;
  }

  /** The extension with the OID, or null. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    V3Extension e = find(oid);
    if (e instanceof V3Extension.Unknown && ((V3Extension.Unknown) e).error != null) {
      throw new X509ExtensionInitException(((V3Extension.Unknown) e).error);
    }
    return e;
  }

  V3Extension find(ObjectID oid) {
    for (V3Extension e : extensions) {
      if (e.getObjectID().equals(oid)) {
        return e;
      }
    }
    return null;
  }

  public Enumeration listExtensions() {
    return extensions.elements();
  }

  public int countExtensions() {
    return extensions.size();
  }

  // the OIDs of the critical (or non-critical) extensions, null if none
  java.util.Set<String> oids(boolean critical) {
    java.util.Set<String> s = new java.util.TreeSet<>();
    for (V3Extension e : extensions) {
      if (e.isCritical() == critical) {
        s.add(e.getObjectID().getID());
      }
    }
    return extensions.isEmpty() ? null : s;
  }

  // the DER of the OCTET STRING holding the value (java.security.cert.X509Extension), null if absent
  byte[] value(String oid) {
    V3Extension e = find(new ObjectID(oid));
    if (e == null) {
      return null;
    }
    try {
      return new org.bouncycastle.asn1.DEROctetString(e.toASN1Object().getEncoded()).getEncoded();
    } catch (Exception ex) {
      return null;
    }
  }

  org.bouncycastle.asn1.x509.Extensions toExtensions() throws X509ExtensionException {
    if (extensions.isEmpty()) {
      return null;
    }
    org.bouncycastle.asn1.x509.Extension[] a = new org.bouncycastle.asn1.x509.Extension[extensions.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = extensions.elementAt(i).toExtension();
    }
    return new org.bouncycastle.asn1.x509.Extensions(a);
  }

  static X509Extensions from(org.bouncycastle.asn1.x509.Extensions exts) {
    X509Extensions x = new X509Extensions();
    if (exts != null) {
      for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : exts.getExtensionOIDs()) {
        x.extensions.addElement(V3Extension.create(exts.getExtension(oid)));
      }
    }
    return x;
  }

  public String toString() {
    return extensions.toString();
  }
}
