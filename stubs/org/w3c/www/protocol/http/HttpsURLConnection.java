// Stand-in for the vendor class org.w3c.www.protocol.http.HttpsURLConnection: only the members this project calls,
// over the W3C Jigsaw HttpURLConnection (request, headers, body, reply parsing) and JSSE (the TLS socket).
package org.w3c.www.protocol.http;

import iaik.security.ssl.SSLClientContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.w3c.www.mime.MimeParser;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeType;

/** An HTTP request to an https: URL, sent over a TLS socket made with the SSLClientContext given. */
public class HttpsURLConnection extends HttpURLConnection {

  private SSLClientContext sslContext = new SSLClientContext();

  public HttpsURLConnection(URL url) {
    super(url);
  }

  public void setSSLClientContext(SSLClientContext sslContext) {
    this.sslContext = sslContext;
  }

  public void connect() throws IOException {
    if (connected)
      return;
    checkRequest();
    if (output != null) {
      byte[] body = output.toByteArray();
      request.setOutputStream(new ByteArrayInputStream(body));
      request.setContentLength(body.length);
      if (!request.hasHeader(Request.H_CONTENT_TYPE))
        request.setContentType(MimeType.APPLICATION_X_WWW_FORM_URLENCODED);
    }
    request.addConnection("close");
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    try {
      Socket socket = sslContext.getSSLContext().getSocketFactory().createSocket(url.getHost(), port);
      OutputStream out = new BufferedOutputStream(socket.getOutputStream());
      request.emit(out);
      out.flush();
      reply = (Reply) new MimeParser(new BufferedInputStream(socket.getInputStream()),
                                     request.getManager().getReplyFactory()).parse(false);
    } catch (GeneralSecurityException | MimeParserException e) {
      throw new IOException(e.getMessage(), e);
    }
    connected = true;
  }

  public int getResponseCode() throws IOException {
    connect();
    return super.getResponseCode();
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return super.getInputStream();
  }
}
