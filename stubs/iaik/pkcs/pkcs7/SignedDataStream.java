// Stand-in for the vendor class iaik.pkcs.pkcs7.SignedDataStream: only the members this project calls, over Bouncy Castle and the JDK.
package iaik.pkcs.pkcs7;

import iaik.pkcs.PKCSException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * PKCS#7/CMS SignedData. Made with content to sign (IMPLICIT: the content goes into the SignedData,
 * EXPLICIT: a detached signature) or parsed from an encoded ContentInfo. The content read through
 * getInputStream is kept, so it is signed or verified in whatever order the caller reads and writes.
 */
public class SignedDataStream {

  public static final int IMPLICIT = 1;
  public static final int EXPLICIT = 2;

  protected static final Provider PROVIDER = new BouncyCastleProvider();

  protected int mode;
  protected final List<SignerInfoGenerator> signers = new ArrayList<SignerInfoGenerator>();
  protected CMSSignedData signedData; // the parsed SignedData, if any
  private InputStream content;
  private final ByteArrayOutputStream contentRead = new ByteArrayOutputStream();
  private X509Certificate[] certificates;

  protected SignedDataStream(InputStream content, int mode) {
    this.content = content;
    this.mode = mode;
  }

  protected SignedDataStream(InputStream p7) throws IOException {
    parse(p7);
    CMSTypedData signed = signedData.getSignedContent();
    mode = (signed == null) ? EXPLICIT : IMPLICIT;
    content = new ByteArrayInputStream(signed == null ? new byte[0] : (byte[]) signed.getContent());
  }

  /** Reads an encoded ContentInfo holding a SignedData. */
  protected void parse(InputStream p7) throws IOException {
    try {
      signedData = new CMSSignedData(p7);
      List<X509Certificate> certs = new ArrayList<X509Certificate>();
      for (X509CertificateHolder h : signedData.getCertificates().getMatches(null))
        certs.add(new X509Certificate(h.getEncoded()));
      certificates = certs.toArray(new X509Certificate[0]);
    } catch (CMSException | CertificateException | RuntimeException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public void setCertificates(X509Certificate[] certificates) {
    this.certificates = certificates;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public X509Certificate getCertificate(IssuerAndSerialNumber signer) throws PKCSException {
    if (certificates != null)
      for (X509Certificate c : certificates)
        if (signer.isIssuerOf(c))
          return c;
    throw new PKCSException("no certificate of issuer and serial number " + signer.getSerialNumber());
  }

  /** The certificate the issuer and serial number were made from, else the one in the certificate set. */
  protected X509Certificate signerCertificate(IssuerAndSerialNumber signer) throws PKCSException {
    return signer.certificate != null ? signer.certificate : getCertificate(signer);
  }

  /** The content: reading it feeds the signing or the verification. */
  public InputStream getInputStream() {
    return new FilterInputStream(content) {
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0)
          contentRead.write(b);
        return b;
      }

      public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0)
          contentRead.write(b, off, n);
        return n;
      }
    };
  }

  public SignerInfo[] getSignerInfos() {
    List<SignerInfo> infos = new ArrayList<SignerInfo>();
    if (signedData != null)
      for (SignerInformation s : signedData.getSignerInfos().getSigners())
        infos.add(new SignerInfo(s));
    return infos.toArray(new SignerInfo[0]);
  }

  /** Verifies the signature of signer number index with the key given; throws if it does not verify. */
  public void verify(PublicKey key, int index) throws SignatureException {
    if (signedData == null)
      throw new SignatureException("no SignedData to verify");
    try {
      CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(readContent()), signedData.toASN1Structure());
      SignerInformation signer = new ArrayList<SignerInformation>(sd.getSignerInfos().getSigners()).get(index);
      if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PROVIDER).build(key)))
        throw new SignatureException("signature of signer " + index + " does not verify");
    } catch (CMSException | OperatorCreationException | IOException e) {
      throw new SignatureException(e.getMessage(), e);
    }
  }

  /** Writes the SignedData (a ContentInfo) made of the content, the certificates and the signers. */
  public void writeTo(OutputStream out) throws IOException {
    try {
      out.write(encode());
    } catch (CMSException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  protected byte[] encode() throws CMSException, IOException {
    byte[] data = readContent();
    try {
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      for (SignerInfoGenerator s : signers)
        gen.addSignerInfoGenerator(s);
      if (certificates != null)
        gen.addCertificates(new JcaCertStore(Arrays.asList(certificates)));
      CMSSignedData sd = gen.generate(new CMSProcessableByteArray(data), mode == IMPLICIT);
      // definite lengths; the certificates keep the order they were given in
      return sd.toASN1Structure().getEncoded(ASN1Encoding.DL);
    } catch (java.security.cert.CertificateEncodingException | RuntimeException e) {
      throw new CMSException(e.getMessage(), e);
    }
  }

  // reads the rest of the content; gives all of it
  private byte[] readContent() throws IOException {
    getInputStream().transferTo(OutputStream.nullOutputStream());
    return contentRead.toByteArray();
  }
}
