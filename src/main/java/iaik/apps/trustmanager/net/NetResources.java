package iaik.apps.trustmanager.net;

import iaik.asn1.structures.RDN;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Fetches a CRL over a URL, or reads an entry's attributes over LDAP.
 */
public class NetResources {

    public NetResources() {
    }

    /**
     * On any failure this prints the stack trace and throws the exception on to the caller.
     */
    public X509CRL getCRL(String uRLString)
            throws CRLException,
                   IOException,
                   MalformedURLException {
      try {
        URL url = new URL(uRLString);
        URLConnection connection = url.openConnection();

        int contentLength = connection.getContentLength();
        int lengthOfTask = contentLength;
        InputStream inStream = connection.getInputStream();

        // Read the whole response into a buffer.
        ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
        int intData = 0;

        int current = 0;
        // The stream is read byte by byte until it ends, whatever the reported content length.
        while ((intData = inStream.read()) != -1) {
          bufStream.write(intData);
          current++;
        }

        inStream.close();
        byte bufData[] = bufStream.toByteArray();

        // Decode the received bytes, hence parse the CRL!
        X509CRL crl = new X509CRL(bufData);
        System.out.println(bufData.length);
        System.out.println(crl.toString());
        return crl;

      }
      catch (Exception e) { // a lot of checked exceptions
        e.printStackTrace();
        throw e;
      }
    }


    // Only reads the entry's attributes; no CRL is extracted yet.
    public X509CRL getCRL(String uRL, RDN rDN, String attrib) {

      try {
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, uRL);
        // The LDAP version is fixed at 2 here.
        env.put("java.naming.ldap.version", "2");

        DirContext ctx = new InitialDirContext(env);

        // The rDN string is used as a name relative to the provider URL. The returned attributes
        // are discarded.
        ctx.getAttributes(rDN.toString());

        return null;
      }
      catch (Exception e) { // tons of checked exceptions
        e.printStackTrace();
        throw new InternalErrorException(e.getMessage());
      }
    }
}
