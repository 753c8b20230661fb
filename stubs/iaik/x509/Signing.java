// Part of the stand-ins for the vendor package iaik.x509: signing and parsing helpers over Bouncy Castle and the JDK.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

final class Signing {

  private Signing() {
  }

  /** A content signer using the algorithm's Signature (so a key's own RSA step is used). */
  static ContentSigner signer(AlgorithmID alg, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException {
    final Signature s = alg.getSignatureInstance();
    if (s == null) {
      throw new NoSuchAlgorithmException("no signature for " + alg);
    }
    s.initSign(key);
    final AlgorithmIdentifier ai = alg.toAlgorithmIdentifier();
    return new ContentSigner() {
      public AlgorithmIdentifier getAlgorithmIdentifier() {
        return ai;
      }

      public OutputStream getOutputStream() {
        return new OutputStream() {
          public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
          }

          public void write(byte[] b, int off, int len) {
            try {
              s.update(b, off, len);
            } catch (SignatureException e) {
              throw new RuntimeOperatorException(e.toString(), e);
            }
          }
        };
      }

      public byte[] getSignature() {
        try {
          return s.sign();
        } catch (SignatureException e) {
          throw new RuntimeOperatorException(e.toString(), e);
        }
      }
    };
  }

  static CertificateFactory factory() throws CertificateException {
    return CertificateFactory.getInstance("X.509");
  }

  /** DER as it is; PEM or bare Base64 text decoded where it decodes (ASN1.toDer), else the bytes as they are. */
  static ByteArrayInputStream in(byte[] b) {
    try {
      return new ByteArrayInputStream(ASN1.toDer(b));
    } catch (CodingException e) {
      return new ByteArrayInputStream(b);
    }
  }
}
