// Stand-in for the vendor class iaik.pkcs.pkcs12.PKCS12: only the members this project calls, over Bouncy Castle and the JDK.
// encrypt(pw) builds a PFX: certificate bags in a PBES2/AES-256 encrypted content, the key as a shrouded key bag,
// an HMAC-SHA256 integrity MAC; decrypt(pw) checks the MAC and reads the first key bag and all certificate bags.
package iaik.pkcs.pkcs12;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PKCS12 {

  // used directly, never registered as a global provider
  private static final Provider BC = new BouncyCastleProvider();

  private PKCS12PfxPdu pfx;               // the encoded file; null until read or encrypted
  private KeyBag keyBag;
  private CertificateBag[] certificateBags;

  public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) throws PKCSException {
    this.keyBag = keyBag;
    this.certificateBags = certificateBags;
  }

  /** Parses a PKCS#12 file; its bags are available after {@link #decrypt}. */
  public PKCS12(InputStream is) throws IOException, PKCSParsingException {
    byte[] data = is.readAllBytes();
    try {
      pfx = new PKCS12PfxPdu(data);
    } catch (Exception e) {
      throw new PKCSParsingException(e.toString());
    }
  }

  public KeyBag getKeyBag() {
    return keyBag;
  }

  public CertificateBag[] getCertificateBags() {
    return certificateBags;
  }

  public void decrypt(char[] password) throws PKCSException {
    if (pfx == null)
      return;
    try {
      if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password))
        throw new PKCSException("PKCS#12 MAC verification failed (wrong password)");
      InputDecryptorProvider dec = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
      KeyBag key = null;
      List<CertificateBag> certs = new ArrayList<>();
      for (ContentInfo ci : pfx.getContentInfos()) {
        PKCS12SafeBagFactory f = PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())
            ? new PKCS12SafeBagFactory(ci, dec) : new PKCS12SafeBagFactory(ci);
        for (PKCS12SafeBag bag : f.getSafeBags()) {
          String name = null;
          byte[] id = null;
          for (Attribute a : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes()) {
            if (PKCS12SafeBag.friendlyNameAttribute.equals(a.getAttrType()))
              name = ((ASN1String) a.getAttrValues().getObjectAt(0)).getString();
            else if (PKCS12SafeBag.localKeyIdAttribute.equals(a.getAttrType()))
              id = ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
          }
          if (key == null && PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bag.getType()))
            key = new KeyBag(toKey(((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(dec)), name, id);
          else if (key == null && PKCSObjectIdentifiers.keyBag.equals(bag.getType()))
            key = new KeyBag(toKey((PrivateKeyInfo) bag.getBagValue()), name, id);
          else if (PKCSObjectIdentifiers.certBag.equals(bag.getType()))
            certs.add(new CertificateBag(new X509Certificate(((X509CertificateHolder) bag.getBagValue()).getEncoded()), name, id));
        }
      }
      keyBag = key;
      certificateBags = certs.toArray(new CertificateBag[0]);
    } catch (PKCSException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSException(e.toString());
    }
  }

  public void encrypt(char[] password) throws PKCSException {
    pfx = build(password);
  }

  /** Writes the file; not encrypted before, it is written without encryption and MAC. */
  public void writeTo(OutputStream os) throws IOException {
    if (pfx == null) {
      try {
        pfx = build(null);
      } catch (PKCSException e) {
        throw new IOException(e.getMessage());
      }
    }
    os.write(pfx.getEncoded());
  }

  private PKCS12PfxPdu build(char[] password) throws PKCSException {
    try {
      PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
      int n = certificateBags == null ? 0 : certificateBags.length;
      PKCS12SafeBag[] certs = new PKCS12SafeBag[n];
      for (int i = 0; i < n; i++)
        certs[i] = bag(new PKCS12SafeBagBuilder(Certificate.getInstance(certificateBags[i].getCertificate().getEncoded())), certificateBags[i]);
      if (password == null) {
        for (PKCS12SafeBag c : certs)
          builder.addData(c);
      } else if (n > 0) {
        builder.addEncryptedData(encryptor(password), certs);
      }
      if (keyBag != null) {
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(keyBag.getPrivateKey().getEncoded());
        builder.addData(bag(password == null ? new PKCS12SafeBagBuilder(info) : new PKCS12SafeBagBuilder(info, encryptor(password)), keyBag));
      }
      return builder.build(password == null ? null : new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider(BC), password);
    } catch (PKCSException e) {
      throw e;
    } catch (Exception e) {
      throw new PKCSException(e.toString());
    }
  }

  private static OutputEncryptor encryptor(char[] password) throws Exception {
    return new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(password);
  }

  private static PKCS12SafeBag bag(PKCS12SafeBagBuilder builder, Attributes attributes) {
    if (attributes.friendlyName != null)
      builder.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(attributes.friendlyName));
    if (attributes.localKeyID != null)
      builder.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, new DEROctetString(attributes.localKeyID));
    return builder.build();
  }

  private static PrivateKey toKey(PrivateKeyInfo info) throws Exception {
    return new JcaPEMKeyConverter().getPrivateKey(info);
  }
}
