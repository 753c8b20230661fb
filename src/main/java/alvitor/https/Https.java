/*
 * CA client built on Connection: each public request method builds a form-style body of
 * URL-encoded parameters, opens a path obtained from shell, posts the body and either returns the
 * raw reply or parses it into the shared Response. The constructor validates HttpsProperties first
 * and then wires base URL, CA trust, the response table and credentials from them. The same
 * Response object is parsed into and returned by every parsing call, so an earlier returned
 * Response is the object later calls parse into. renew installs a client certificate for the
 * duration of its request.
 */
package alvitor.https;

import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.cert.CRLException;
import java.util.Enumeration;

public class Https extends Connection {

  private HttpsProperties properties;
  private Response        response;

  public Https(HttpsProperties properties, TrustCACertificate trustCACertificate) throws HttpsException {
      
      try {
          // Validation runs before any field is set, so invalid HttpsProperties stop construction
          // before the base URL or trust is wired.
          properties.validate();
      } catch (HttpsException h) {
          throw h;
      }
      this.properties = properties;

      setBaseUrl(properties.getUrlCA());

      installTrustCACertificate(trustCACertificate);
      // Created once here and reused by every parsing request method below.
      response = new Response(properties.getResponseTable());
      setUseridPassword(properties.getUserID(), properties.getPassword());
  }

  public String getVersion() {
    return xorDecode2("");
  }

  public String getData() {
    return xorDecode2("");
  }

  public String RARequest(String tmp64order, IdentRA ra)
      throws HttpsException, IOException {
      String res;
      String tmp;

      // The order is URL-encoded with the platform default charset, as single-argument
      // URLEncoder.encode does; RA identification parameters are appended as given, so they must
      // already be encoded.
      tmp = xorDecode2("")+URLEncoder.encode(tmp64order);
      if (ra != null)
          tmp += ra.getRAIdentParameters();
      
      try {
          openRequest(shell.getRACertRequest());
      }
      catch (IOException ioe) {
          throw ioe;
      }

      sendRequestBody(tmp);

      try {
          res=readResponse();
      } catch (HttpsException h) {
          throw h;
      }

      return res;
  }

  public String renew(String tmp64order, IdentContainer ident, SendClientCertificate cert) 
      throws HttpsException, IOException {
      String res, tmp;
      // The client certificate is installed before the connection opens so the handshake can
      // present it, and cleared only after a successful read; if readResponse throws, it stays
      // installed.
      installClientCertificate(cert);

      tmp = xorDecode2("")+URLEncoder.encode(tmp64order);
      if (ident != null) {
          tmp += ident.getIdentParameters();
      }
      
      try {
          openRequest(shell.getCustomerRenew());
      }
      catch (IOException ioe) {
          throw ioe;
      }

      sendRequestBody(tmp);
      
      try {
          res = readResponse();

          installClientCertificate(null);

          return res;
      } catch (HttpsException h) {
          throw h;
      }

  }

  public Response requestCertificate(CertificateRequest p10dataReq, 
                                     String daysPeriod, 
                                     IdentContainer ident)
      throws HttpsException,IOException {

      // Uses the default request path from shell; the overload below lets the caller choose the
      // URL.
      return sendCertificateRequest(p10dataReq, daysPeriod, ident, shell.getCustomerRequest());
  }

  public Response requestCertificate(CertificateRequest p10dataReq, 
                                     String daysPeriod, 
                                     IdentContainer ident,
                                     String url)
      throws HttpsException,IOException {

      return sendCertificateRequest(p10dataReq, daysPeriod, ident, url);
  }

  
  private Response sendCertificateRequest(CertificateRequest p10dataReq, 
                                          String daysPeriod, 
                    IdentContainer ident,
                    String url) 
      throws HttpsException,IOException {

      // The DER bytes of the PKCS#10 request are Base64-encoded and then URL-encoded, because
      // Base64 output can contain '+', '/' and '=' which form decoding would otherwise alter.
      String tmp = new String(Util.Base64Encode(p10dataReq.toByteArray()));
      tmp = xorDecode2("")+URLEncoder.encode(tmp);
      
      // A null validity period or identity just omits that parameter.
      if (daysPeriod != null) {
          tmp += xorDecode2("")+URLEncoder.encode(daysPeriod);
      }
      if ( ident  != null ) {
          tmp += ident.getIdentParameters();
      }
      
      try {
          openRequest(url);
      }
      catch (IOException ioe) {
          throw ioe;
      }
      sendRequestBody(tmp);

      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }

      return response;
  }

  public Response requestNetscapeCertificate(byte[] netscapeP10Request,
                                             Name name, 
                                             String daysPeriod, 
                                             IdentContainer ident) 
      throws HttpsException, IOException {
      return sendNetscapeCertificateRequest(netscapeP10Request,
                                            name,
                                            daysPeriod,
                                            ident,
                                            shell.getCustomerRequest());
  }

  
  public Response requestNetscapeCertificate(byte[] netscapeP10Request,
                                             Name name, 
                                             String daysPeriod, 
                                             IdentContainer ident,
                                             String url) 
      throws HttpsException, IOException {
      return sendNetscapeCertificateRequest(netscapeP10Request,
                                            name,
                                            daysPeriod,
                                            ident,
                                            url);
  }

  private Response sendNetscapeCertificateRequest(byte[] netscapeP10Request,
                                                  Name name, 
                                                  String daysPeriod, 
                                                  IdentContainer ident,
                                                  String url) 
   throws HttpsException,IOException {
      RDN rdn;
      String tmp;
      boolean debug = HttpsException.debug;

      tmp = xorDecode2("");
      // The raw request bytes become a String in the platform default charset before URL encoding.
      tmp += URLEncoder.encode(new String(netscapeP10Request));
      tmp += xorDecode2("");
      
       // Each RDN adds its first AVA as a type ID and URL-encoded value pair; with
       // HttpsException.debug set the loop exits before adding any RDN.
       Enumeration elements = name.elements();
      while (elements.hasMoreElements()) {
          if (debug)break;
          rdn = (RDN)elements.nextElement();
          tmp += xorDecode2("") + rdn.getAVA().getType().getID()
                  + xorDecode2("")+URLEncoder.encode(rdn.getAVA().getValue().toString());
          if (debug)break;
      }; 

      if (daysPeriod != null)
          tmp += xorDecode2("")+URLEncoder.encode(daysPeriod);

      if (ident != null)
          tmp += ident.getIdentParameters();

      try {
          openRequest(url);
      }
      catch (IOException ioe) {
          throw ioe;
      }

      sendRequestBody(tmp);
      
      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }
      
      return response;
  }

  public Response download(int startSerial, int endSerial, String i)
      throws HttpsException, IOException {
      // The start serial is always sent, i only when non-null.
      String tmp = xorDecode2("")+startSerial;

      if (i != null) {
          tmp += xorDecode2("")+URLEncoder.encode(i);
      }

      // Any negative endSerial leaves out the upper bound, so download(5, -1, null) sends only the
      // start serial 5.
      if (endSerial > -1) {
          tmp += xorDecode2("")+endSerial;
      }

      try {
          openRequest(shell.getCustomerDownload());
      }
      catch (IOException ioe) {
          throw ioe;
      }
      
      sendRequestBody(tmp);

      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }

      return response;
  }

  public Response RAdownload(int startSerial, int endSerial, String i)
      throws HttpsException, IOException {
      // Same body as download, sent to the RA download path instead.
      String tmp = xorDecode2("")+startSerial;

      if (i != null) {
          tmp += xorDecode2("")+URLEncoder.encode(i);
      }

      if (endSerial > -1) {
          tmp += xorDecode2("")+endSerial;
      }
      
      try {
          openRequest(shell.getRACertDownload());
      }
      catch (IOException ioe) {
          throw ioe;
      }

      sendRequestBody(tmp);
      
      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }
 
      return response;
      }

  public Response status(X509Certificate certificate) throws HttpsException, IOException {

      Name issuerDN = (Name)certificate.getIssuerDN();
      // The certificate's issuer is checked against the configured one first; the request then
      // sends the configured issuer DN, not the certificate's.
      properties.checkIssuerDN(issuerDN.toString());
 
      return status(certificate.getSerialNumber());
  }

  public Response status(BigInteger serial)
      throws HttpsException, IOException {

      String tmp = xorDecode2("")+properties.getIssuerDN();
      // The serial is sent as lowercase hex without prefix, so serial 255 goes out as ff.
      tmp += xorDecode2("")+serial.toString(16);
      try {
          openRequest(shell.getCustomerStatus());
      }
      catch (IOException ioe) {
          throw ioe;
      } 

      sendRequestBody(tmp);

      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }

      return response;
  }

  public Response validity(X509Certificate certificate, String date) throws HttpsException, IOException {

      Name issuerDN = (Name)certificate.getIssuerDN();
      properties.checkIssuerDN(issuerDN.toString());
 
      return validity(certificate.getSerialNumber(), date);
  }

  public Response validity(BigInteger serial, String date)
      throws HttpsException, IOException {

      String tmp = xorDecode2("")+properties.getIssuerDN();
      tmp += xorDecode2("")+serial.toString(16);
      // The date is appended unencoded, so it must contain only form-safe characters.
      if (date != null) {
          tmp += xorDecode2("")+date;
      }
      
      try {
          openRequest(shell.getCustomerValidity());
      }
      catch (IOException ioe) {
          throw ioe;
      }

      sendRequestBody(tmp);

      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }
      
      return response;
  }

  public Response downloadCRL(String subjectDN, String lastUpdateDate)
      throws HttpsException, CRLException, IOException {
      // subjectDN is trimmed and URL-encoded together with the constant before it, then a second
      // constant is prefixed unencoded; a null subjectDN throws NullPointerException.
      String tmp = xorDecode2("") + subjectDN.trim();
      tmp = URLEncoder.encode(tmp);
      tmp = xorDecode2("")+tmp;

      // lastUpdateDate is optional and, like the date in validity, sent unencoded.
      if (lastUpdateDate != null) {
          tmp += xorDecode2("")+lastUpdateDate;
      }

      try {
          openRequest(shell.getCustomerCRL());
      }
      catch (IOException ioe) {
          throw ioe;
      }
      
      sendRequestBody(tmp);
      
      try {
          response.parse(readResponse());
      } catch (HttpsException h) {
          throw h;
      }
      return response;
  }

  // Decodes an obfuscated string constant with a five-value XOR key
  private static String xorDecode2(String message) {
      int i;
      char[] xorBuf;
      String xorMessage;

      // Same positional mod-5 XOR scheme as the other classes, with its own key.
      xorBuf = message.toCharArray();
      for (i=0;i<xorBuf.length;i++)
    {
        switch (i%5) {
        case 0 :
      xorBuf[i] ^= 63;
      break;
        case 1 :
      xorBuf[i] ^= 29;
      break;
        case 2 :
      xorBuf[i] ^= 14;
      break;
        case 3 :
      xorBuf[i] ^= 5;
      break;
        case 4 :
      xorBuf[i] ^= 6;
      break;
        }
    }
      
      // Change xorBuf into String
      xorMessage = new String(xorBuf);
      return xorMessage;
  }
}
