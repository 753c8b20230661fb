// Stand-in for the vendor class iaik.asn1.DerCoder: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.ASN1IA5String;

/** DER encoding and decoding of the ASN.1 object model. */
public class DerCoder {

  public static byte[] encode(ASN1Object obj) {
    return obj.getEncoded();
  }

  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException {
    os.write(obj.getEncoded());
    os.flush();
  }

  public static ASN1Object decode(byte[] der) throws CodingException {
    try (ASN1InputStream in = new ASN1InputStream(der)) {
      ASN1Primitive p = in.readObject();
      if (p == null) {
        throw new CodingException("no ASN.1 object");
      }
      return fromPrimitive(p);
    } catch (IOException | RuntimeException e) {
      throw new CodingException(e.toString());
    }
  }

  public static ASN1Object decode(InputStream is) throws CodingException, IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    is.transferTo(bos);
    return decode(bos.toByteArray());
  }

  static ASN1Object fromPrimitive(ASN1Primitive p) {
    if (p instanceof ASN1Sequence) {
      SEQUENCE seq = new SEQUENCE();
      for (ASN1Encodable e : (ASN1Sequence) p) {
        seq.addComponent(fromPrimitive(e.toASN1Primitive()));
      }
      return seq;
    }
    if (p instanceof ASN1TaggedObject) {
      ASN1TaggedObject t = (ASN1TaggedObject) p;
      if (t.getTagClass() == org.bouncycastle.asn1.BERTags.CONTEXT_SPECIFIC && t.isExplicit()) {
        return new CON_SPEC(t.getTagNo(), fromPrimitive(t.getExplicitBaseObject().toASN1Primitive()), false);
      }
      return new Other(p);
    }
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1Enumerated) {
      return new ENUMERATED(((ASN1Enumerated) p).intValueExact());
    }
    if (p instanceof ASN1Boolean) {
      return new BOOLEAN(((ASN1Boolean) p).isTrue());
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1UTF8String) {
      return new UTF8String(((ASN1UTF8String) p).getString());
    }
    if (p instanceof ASN1IA5String) {
      return new IA5String(((ASN1IA5String) p).getString());
    }
    if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    }
    // Any other type, a SET among them, becomes an Other of type UNKNOWN in this stub, whereas the
    // library's own coder maps a SET to its SET class.
    return new Other(p);
  }

  /** Any other ASN.1 object (SET, times, strings, BIT STRING, implicit tags...), kept as it is. */
  static final class Other extends ASN1Object {
    private final ASN1Primitive p;

    Other(ASN1Primitive p) {
      this.p = p;
    }

    public ASN getAsnType() {
      if (p instanceof ASN1TaggedObject) {
        return new ASN(((ASN1TaggedObject) p).getTagNo(), "TAGGED");
      }
      return ASN.UNKNOWN;
    }

    public Object getValue() {
      if (p instanceof ASN1TaggedObject && !((ASN1TaggedObject) p).isExplicit()) {
        try {
          return ASN1OctetString.getInstance((ASN1TaggedObject) p, false).getOctets();
        } catch (RuntimeException e) {
          return p;
        }
      }
      return p;
    }

    public ASN1Primitive toASN1Primitive() {
      return p;
    }
  }
}
