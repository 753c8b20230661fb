// Stand-in for the vendor class iaik.pkcs.pkcs10.CertificateRequest: only the members this project calls, over Bouncy Castle.
package iaik.pkcs.pkcs10;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** A PKCS#10 certificate request. */
public class CertificateRequest {

  private PKCS10CertificationRequest request;

  /** Parses a DER encoded PKCS#10 request. */
  public CertificateRequest(byte[] der) throws IOException {
    request = new PKCS10CertificationRequest(der);
  }

  /** The DER encoding. */
  public byte[] toByteArray() {
    try {
      return request.getEncoded();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
