// Stand-in for the vendor class iaik.asn1.structures.Name: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1.structures;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** An X.500 distinguished name (over Bouncy Castle's X500Name); equal by value. */
public class Name implements Principal, ASN1Type {

  private X500Name name;

  public Name() {
    name = new X500Name(new org.bouncycastle.asn1.x500.RDN[0]);
  }

  public Name(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /** From Bouncy Castle's form. */
  public Name(X500Name name) {
    this.name = name;
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      name = X500Name.getInstance(obj.toParsedPrimitive());
    } catch (RuntimeException e) {
      throw new CodingException("not a Name: " + e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    return ASN1Object.fromASN1(name);
  }

  /** Appends a single-valued RDN (string type chosen as Bouncy Castle's BCStyle does). */
  public void addRDN(ObjectID type, String value) {
    X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
    for (org.bouncycastle.asn1.x500.RDN rdn : name.getRDNs()) {
      b.addMultiValuedRDN(rdn.getTypesAndValues());
    }
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
    // a value is text, never "#hex"; an empty value stays an empty string
    b.addRDN(oid, value.startsWith("#") || value.isEmpty() ? new org.bouncycastle.asn1.DERUTF8String(value)
        : BCStyle.INSTANCE.stringToValue(oid, value));
    name = b.build();
  }

  /** The values of every attribute of the given type, in order; null when there is none. */
  public String[] getRDNs(ObjectID type) {
    Vector<String> v = new Vector<>();
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
    for (org.bouncycastle.asn1.x500.RDN rdn : name.getRDNs()) {
      for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
        if (atv.getType().equals(oid)) {
          v.addElement(AVA.valueString(atv));
        }
      }
    }
    return v.isEmpty() ? null : v.toArray(new String[0]);
  }

  /** The RDNs, in encoding order. */
  public Enumeration elements() {
    Vector<RDN> v = new Vector<>();
    for (org.bouncycastle.asn1.x500.RDN rdn : name.getRDNs()) {
      v.addElement(new RDN(rdn));
    }
    return v.elements();
  }

  /** DER encoding. */
  public byte[] getEncoded() {
    try {
      return name.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Bouncy Castle's form. */
  public X500Name toX500Name() {
    return name;
  }

  public String getName() {
    return toString();
  }

  /** The DN text, most specific RDN first ("CN=...,O=...,C=..."). */
  public String toString() {
    org.bouncycastle.asn1.x500.RDN[] rdns = name.getRDNs();
    org.bouncycastle.asn1.x500.RDN[] reversed = new org.bouncycastle.asn1.x500.RDN[rdns.length];
    for (int i = 0; i < rdns.length; i++) {
      reversed[i] = rdns[rdns.length - 1 - i];
    }
    return new X500Name(BCStyle.INSTANCE, reversed).toString();
  }

  public boolean equals(Object o) {
    if (o instanceof Name) {
      return name.equals(((Name) o).name);
    }
    if (o instanceof javax.security.auth.x500.X500Principal) {
      return name.equals(X500Name.getInstance(((javax.security.auth.x500.X500Principal) o).getEncoded()));
    }
    return false;
  }

  public int hashCode() {
    return name.hashCode();
  }
}
