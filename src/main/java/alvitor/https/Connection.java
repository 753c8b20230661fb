/*
 * Base HTTPS client that installs the IAIK URL handler factory once per JVM, holds an SSL client
 * context whose trust decisions go through a shared Decider, and sends requests relative to a base
 * URL. Subclasses call openRequest, then sendRequestBody, then readResponse in that order, because
 * all three work on the single connection field that openRequest replaces. Credentials set by
 * setUseridPassword are Base64-encoded into a request header on every openRequest while both are
 * non-null. Non-OK responses become an HttpsException carrying the HTTP status code.
 */
package alvitor.https;

import iaik.protocol.https.HandlerFactory;
import iaik.security.ssl.SSLClientContext;
import iaik.utils.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.www.protocol.http.HttpsURLConnection;

public class Connection {

  /**
   * Starts true and is cleared after the first install, so true means the factory still has to be
   * set; URL.setURLStreamHandlerFactory may succeed only once per JVM and throws an Error on a
   * second call.
   */
  private static boolean handlerFactoryInstalled = true;
  private SSLClientContext   sslContext;
  private Decider trustDecider;
  protected SH shell;
  private String userId     = null;
  private String password   = null;

  protected HttpsURLConnection connection;
  private String baseUrl;

  /**
   * Every instance runs the one-time factory install, then gets its own Decider, SSL context and
   * SH; the Decider is attached to the context only when a trust or client certificate is
   * installed.
   */
  protected Connection() {
    installUrlHandlerFactory();
    trustDecider = new Decider();
    sslContext = new SSLClientContext();
    shell = new SH();
  }

  public String getVersion() {
    return xorDecode("");
  }

  public String getData() {
    return xorDecode("");
  }

  public void setUseridPassword(String userId, String password) {
    this.userId   = userId;
    this.password = password;
  }

  protected void setBaseUrl(String baseUrl) {
      // Makes baseUrl end with the required suffix so openRequest can concatenate a relative path
      // directly; a null argument throws NullPointerException.
      if (baseUrl.endsWith(""))
          this.baseUrl = baseUrl;
      else
          this.baseUrl = baseUrl+"";
  }

  protected void installTrustCACertificate(TrustCACertificate trustCACertificate) {
      trustDecider.setTrustCACertificate(trustCACertificate);
      // Both install methods mutate the same Decider and re-register it, so trust and client
      // certificates can be installed in either order.
      sslContext.setTrustDecider(trustDecider);
  }

  protected void installClientCertificate(SendClientCertificate sendClientCertificate) {
      trustDecider.setSendClientCertificate(sendClientCertificate);
      sslContext.setTrustDecider(trustDecider);
  }

  public void setShell(SH shell) {
      this.shell = shell;
  }

  private static void installUrlHandlerFactory() {
    if (handlerFactoryInstalled == true) {
      URL.setURLStreamHandlerFactory(new HandlerFactory());
      handlerFactoryInstalled = false;
    }
  }

  protected void openRequest(String url) throws IOException {
    
    // The cast relies on the connection coming from the IAIK handler factory the constructor
    // installs; each call replaces the previous connection.
    connection = (HttpsURLConnection) (new URL(baseUrl+url)).openConnection();

    connection.setSSLClientContext(sslContext);
    connection.setRequestMethod(xorDecode(""));
    
    // The credential header is sent only when both user ID and password are set; the two are
    // joined and Base64-encoded from their platform-default-charset bytes.
    if (userId != null && password != null) {
        String tmp = userId+""+password;
        String buf = new String(Util.Base64Encode(tmp.getBytes()));
        connection.setRequestProperty(xorDecode(""), xorDecode("")+buf);
    }

  }

  protected void sendRequestBody(String requestBody) throws IOException {
    
    // writeBytes keeps only the low eight bits of each char, so the body is expected to be ASCII,
    // as URL-encoded values are; closing the stream completes the body before readResponse.
    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
    dos.writeBytes(requestBody);
    dos.close();

  }

  protected String readResponse() throws HttpsException,IOException {
      String res = new String();
      boolean debug = HttpsException.debug;

      System.out.println(connection.getResponseCode());

      int code;
      // Any status other than 200 becomes an HttpsException whose message ErrorTable supplies for
      // that code, for example 404.
      code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
          DataInputStream dis = new DataInputStream(connection.getInputStream());
          int c;
          
          // Each byte is appended as one char, so the body is read as Latin-1; with
          // HttpsException.debug set the loop stops after the first byte.
          for (c = dis.read(); c != -1; c = dis.read()) {
              res += (char)c;
              if (debug)break;
          }
          
          dis.close();
      } else {
          throw new HttpsException(code);
      }
      return res;
  }
  
  // Decodes an obfuscated string constant with a five-value XOR key
  private static String xorDecode(String message) {
      int i;
      char[] xorBuf;
      String xorMessage;

      // Each char is XORed with a key picked by its position mod 5, so index 7 uses 7 % 5 = 2 and
      // is XORed with 21; applying the method twice returns the input.
      xorBuf = message.toCharArray();
      for (i=0;i<xorBuf.length;i++)
    {
        switch (i%5) {
        case 0 :
      xorBuf[i] ^= 97;
      break;
        case 1 :
      xorBuf[i] ^= 1;
      break;
        case 2 :
      xorBuf[i] ^= 21;
      break;
        case 3 :
      xorBuf[i] ^= 56;
      break;
        case 4 :
      xorBuf[i] ^= 46;
      break;
        }
    }
      
      // Change xorBuf into String
      xorMessage = new String(xorBuf);
      return xorMessage;
  }
}
