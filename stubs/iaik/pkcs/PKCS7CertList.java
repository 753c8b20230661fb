// Stand-in for the vendor class iaik.pkcs.PKCS7CertList: only the members this project calls, over Bouncy Castle and the JDK.
// A certificate list is a degenerate PKCS#7 SignedData (no signers) whose certificates keep their order.
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;

public class PKCS7CertList {

  private X509Certificate[] certificates;

  public PKCS7CertList() {
  }

  /** Reads a DER encoded PKCS#7 SignedData and keeps its certificates. */
  public PKCS7CertList(InputStream is) throws IOException, PKCSParsingException {
    byte[] data = is.readAllBytes();
    try {
      ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));
      if (!PKCSObjectIdentifiers.signedData.equals(ci.getContentType()))
        throw new PKCSParsingException("not a PKCS#7 SignedData: " + ci.getContentType());
      ASN1Set set = SignedData.getInstance(ci.getContent()).getCertificates();
      certificates = new X509Certificate[set == null ? 0 : set.size()];
      for (int i = 0; i < certificates.length; i++)
        certificates[i] = new X509Certificate(set.getObjectAt(i).toASN1Primitive().getEncoded());
    } catch (PKCSParsingException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSParsingException(e.toString());
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }

  public void setCertificateList(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public byte[] toByteArray() throws IOException {
    ASN1Encodable[] certs = new ASN1Encodable[certificates.length];
    try {
      for (int i = 0; i < certs.length; i++)
        certs[i] = ASN1Primitive.fromByteArray(certificates[i].getEncoded());
    } catch (CertificateEncodingException e) {
      throw new IOException(e.toString());
    }
    // built from DL parts: a DER set would sort the certificates
    DLSequence sd = new DLSequence(new ASN1Encodable[] {new ASN1Integer(1), new DLSet(),
        new DLSequence(PKCSObjectIdentifiers.data), new DLTaggedObject(false, 0, new DLSet(certs)), new DLSet()});
    return new DLSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.signedData, new DLTaggedObject(true, 0, sd)}).getEncoded();
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(toByteArray());
  }
}
