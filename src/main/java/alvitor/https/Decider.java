/*
 * Acts as the IAIK SSL client trust decider shared by Connection: server chains are judged by an
 * installed TrustCACertificate, and requests for a client certificate or private key go to an
 * installed SendClientCertificate. Both delegates start null and are set through setters, so the
 * decider's behaviour changes as Connection installs or clears them.
 */
package alvitor.https;

import iaik.security.ssl.ClientTrustDecider;
import iaik.security.ssl.SSLCertificate;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.PrivateKey;

public class Decider implements ClientTrustDecider {

  private TrustCACertificate trustCACertificate = null;
  private SendClientCertificate sendClientCertificate = null;

  public String getVersion() {
    return xorDecode("");
  }

  public String getData() {
    return xorDecode("");
  }

  public void setTrustCACertificate(TrustCACertificate t) {
    trustCACertificate = t;
  }
  
  public void setSendClientCertificate(SendClientCertificate s) {
    sendClientCertificate =  s;
  }

  public boolean isTrustedPeer(SSLCertificate certs) {

    // Without a trust delegate a message is printed and false is returned, so every server is
    // refused.
    if (trustCACertificate != null) {
        return trustCACertificate.trustCertificate(certs.getCertificateChain());
    } else {
        System.out.println(xorDecode(""));
    }
    return false;
  }
                
  public SSLCertificate getCertificate(byte[] keyTypes,
                   Principal[] issuers,
                   String autype) {

    // Requires a SendClientCertificate; while none is set, as after Https.renew clears it, this
    // call throws NullPointerException.
    X509Certificate[] x509Cert = sendClientCertificate.getCertificate(keyTypes,
                      issuers,
                      autype);

    return new SSLCertificate(x509Cert);
  }
                
  public PrivateKey getPrivateKey() {

    return sendClientCertificate.getPrivateKey();
  }

  protected static String label;

  // Decodes an obfuscated string constant with a five-value XOR key
  private static String xorDecode(String message) {
      int i;
      char[] xorBuf;
      String xorMessage;

      // Same positional XOR scheme as in Connection, with its own five-value key.
      xorBuf = message.toCharArray();
      for (i=0;i<xorBuf.length;i++)
    {
        switch (i%5) {
        case 0 :
      xorBuf[i] ^= 23;
      break;
        case 1 :
      xorBuf[i] ^= 100;
      break;
        case 2 :
      xorBuf[i] ^= 113;
      break;
        case 3 :
      xorBuf[i] ^= 76;
      break;
        case 4 :
      xorBuf[i] ^= 115;
      break;
        }
    }
      
      // Change xorBuf into String
      xorMessage = new String(xorBuf);
      return xorMessage;
  }
}
