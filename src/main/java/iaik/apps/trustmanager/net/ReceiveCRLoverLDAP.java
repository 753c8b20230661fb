package iaik.apps.trustmanager.net;

import iaik.x509.X509CRL;

import java.security.cert.CRLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Reads the CRL attributes of one directory entry with an anonymous bind. go() runs synchronously,
 * and every naming outcome it handles sets finished.
 */
public class ReceiveCRLoverLDAP {

    private static final boolean DEBUG = false;

    // local members
    private String uRLString;
    private String dNString;
    private Vector authorityCRLs;  // might contain several CRLs
    private Vector userCRLs;       // might contain several CRLs
    private String errorMessage;
    private boolean finished;      // when has this class finished?

    public ReceiveCRLoverLDAP(String uRL, String dN) {
      this.uRLString = uRL;
      this.dNString = dN;
      finished = false;
    }

    public void go() {
      DirContext ctx = null;
      DirContext subCtx = null;

      try {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, uRLString);

        // anonymous access - no authentication
        env.put(Context.SECURITY_AUTHENTICATION, "none");

        ctx = new InitialDirContext(env);
        subCtx = (DirContext)ctx.lookup(dNString);

        // Read only the CRL attributes of the entry.
        String[] returningAttributes = new String[]{
            "certificateRevocationList;binary", "certificateRevocationList",
            "authorityRevocationList;binary", "authorityRevocationList"
        };

        // The empty name reads subCtx's own entry only. No subtree is searched.
        Attributes attrs = subCtx.getAttributes("",
            returningAttributes);

        NamingEnumeration attrEnum = attrs.getIDs();

        authorityCRLs = new Vector();
        userCRLs = new Vector();
        boolean crl_found = false;

        // Try to parse every returned attribute value as a CRL and sort it
        // into the user or authority CRL list.
        while (attrEnum.hasMore()) {
          String attributeID = (String)attrEnum.nextElement();

          Attribute attribute = attrs.get(attributeID);
          // Only the first value of each attribute is parsed.
          byte[] crl_encoded = (byte[])attribute.get();

          // test if attribute really contains a crl.
          try {
            X509CRL crl = new X509CRL(crl_encoded);
            // Names starting with certificateRevocationList, with or without ;binary, go to the
            // user list. All others go to the authority list.
            if (attributeID.startsWith("certificateRevocationList")) {
              userCRLs.addElement(crl);
              crl_found = true;
            }
            else {
              authorityCRLs.addElement(crl);
              crl_found = true;
            }
          }
          catch (CRLException crle) {
            // got no valid crl
          }
        }

        // Finding no CRL is reported through errorMessage, but still counts as finished.
        if (!crl_found) {
          errorMessage = "Directory entry has no CRL attached. ";
        }

        if (ctx != null) {
          ctx.close();
        }
        if (subCtx != null) {
          subCtx.close();
        }

        // An unchecked exception in go() leaves finished false.
        finished = true;

      }
      catch (CommunicationException ce) { // connect errors
        errorMessage = "Cannot connect to host " + uRLString + ". ";
        finished = true;
      }
      catch (NameNotFoundException nnfe) { // record not found
        errorMessage = "Cannot find " + dNString +
             " in directory " + uRLString;
        finished = true;
      }
      catch (NamingException ne) {
        errorMessage = "Cannot connect to host " + uRLString + ". ";
        finished = true;
      }

    }

    public boolean done() {
      return finished;
    }

    /**
     * Retrieves the error message.
     *
     * @return status string. null, if no error occured.
     */
    public String getErrorMessage() {
      return errorMessage;
    }

    /**
     * Retrieves the loaded and parsed CRL.
     *
     * @return retrieved CRL
     */
    public X509CRL getCRL() {
      // user CRLs are preferred
      if ( (userCRLs != null) && (userCRLs.size() > 0)) {
        // User CRLs are preferred and only the first one is returned. The result is null before
        // go() or when nothing parsed.
        return (X509CRL)userCRLs.elementAt(0);
      }
      else if ( (authorityCRLs != null) && (authorityCRLs.size() > 0)) {
        return (X509CRL)authorityCRLs.elementAt(0);
      }

      return null;
    }

}
