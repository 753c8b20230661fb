// Stand-in for the vendor class iaik.protocol.https.HandlerFactory: only the members this project calls, over the JDK.
package iaik.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.w3c.www.protocol.http.HttpsURLConnection;

/** Opens https: URLs as HttpsURLConnection; every other protocol keeps the JDK's handler. */
public class HandlerFactory implements URLStreamHandlerFactory {

  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (!"https".equalsIgnoreCase(protocol))
      return null;
    return new URLStreamHandler() {
      protected URLConnection openConnection(URL url) throws IOException {
        return new HttpsURLConnection(url);
      }

      protected int getDefaultPort() {
        return 443;
      }
    };
  }
}
