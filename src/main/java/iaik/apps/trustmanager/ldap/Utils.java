package iaik.apps.trustmanager.ldap;

import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Helper for reading certificates from an LDAP directory through JNDI. Each method builds its own
 * environment and context, and maps naming errors to trustmanager exceptions. The int constants
 * select which certificate attributes are requested.
 */
public class Utils {

    private static final boolean DEBUG = false;

    /** EE-certificates to test */
    public static final int EECERTS = 1;

    /** CA-certificates to test */
    public static final int CACERTS = 2;

    /** Both: EE- and CA-certificates to test */
    public static final int ALLCERTS = 3;

    /**
     * Test if the given LDAP directory can be reached.
     *
     * @param url  LDAP-URL
     * @param dn   DN
     * @param username   Username for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param password   Password for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param version   LDAP version. Supported values: "2" or "3"
     */
    public void testConnection(String url, String dn, String username,
                               char[] password, String version)
        throws TrustmanagerException {

      // adapt URL-string
      url = TrustmanagerUtils.adaptURLString(url);

      // adapt DN-string
      if (dn != null) {
        // A DN that is blank after trimming becomes null, so no lookup is done and only the
        // connection and bind are tested.
        dn = dn.trim();
        if (dn.length() < 1) {
          dn = null;
        }
        else {
          // The DN is lowercased before the lookup.
          dn = dn.toLowerCase();
        }
      }
      // adapt auth info for authentication to LDAP server if neccessary
      if ((username == null) || (username.length() < 1) ||
          (password == null) || (password.length < 1)) {
        // Credentials are all or nothing. If either the username or the password is null or empty,
        // both are dropped and the bind is anonymous.
        username = null;
        password = null;
      }
      else {
        // The trim comes after the emptiness check, so a whitespace-only username becomes null
        // here and also leads to an anonymous bind.
        username = username.trim();
        if (username.length() < 1) {
          username = null;
        }
      }

      // Only "2" and "3" are kept. Any other value, including null, leaves the version property
      // unset.
      if ((version != null) && ((version.equals("2")) || (version.equals("3")))) {
        // ok
      }
      else {
        version = null;
      }

      try {
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, url);

        if (username == null) {
          // anonymous access - no authentication
          env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        else {
          // username + password are supplied
          env.put(Context.SECURITY_AUTHENTICATION, "simple");
          env.put(Context.SECURITY_PRINCIPAL, username);
          env.put(Context.SECURITY_CREDENTIALS, new String(password));
        }

        if (version != null) {
          env.put("java.naming.ldap.version", version);
        }

        // Creating the context connects and binds, so connect and authentication errors surface
        // here as NamingException subclasses.
        DirContext ctx = new InitialDirContext(env);

        try {
          if (dn != null) {
            // The lookup only proves that the entry exists. A missing entry throws
            // NameNotFoundException.
            ctx.lookup(dn);
          }
        }
        finally {
          ctx.close();
        }
      }
      catch (CommunicationException ce) { // connect errors
        throw new TrustmanagerException("Cannot connect to host " +
                                        ce.getMessage());
      }
      catch (NameNotFoundException nnfe) { // record not found
        throw new TrustmanagerException("Distinguished name is invalid. " +
                                        "Cannot find directory entry. ");
      }
      catch (NamingException ne) {
        // Any other naming failure, including a rejected bind, gets this generic message. The
        // subclass catches must stay above this one.
        throw new TrustmanagerException("Cannot connect to directory. ");
      }

    }

     /**
     * Retrieves stored certificates from a LDAP directory.
     * Returns a Vector of iaik.x509.X509Certificate objects.
     *
     * If the directory entry the DN points to has child-nodes, they are also
     * evaluated.
     *
     * @param url  LDAP-URL
     * @param dn   DN
     * @param username   Username for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param password   Password for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param version   LDAP version. Supported values: "2" or "3"
     * @param certType   Return EE-certs, CA-certs or all certs? Use the
     *   static final int constants EECERTS, CACERTS or ALLCERTS
     *   declared in this class.
     * @returns  Certs as Vector(iaik.x509.X509Certificate)
     *           Empty Vector if no certificates are stored
     *           in the LDAP directory.
     */
    public Vector getCertificates(String url, String dn,
                                  String username, char[] password,
                                  String version, int certType)
        throws TransientTmException {

      // "Not given" is signalled by a single space, not by "". Username and version must be
      // non-null, and a username of " " means an anonymous bind with the password ignored.
      final String EMPTYSTRING = String.valueOf(' ');

      DirContext ctx = null;
      DirContext subCtx = null;

      // A DN of " " becomes the empty name, so the entry given by the provider URL is read.
      if (dn.equals(EMPTYSTRING)) {
        dn = "";
      }

      try {
        Hashtable env = new Hashtable(11);
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, url);

        if (username.equals(EMPTYSTRING)) {
          // anonymous access - no authentication
          env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        else {
          // username + password are supplied
          env.put(Context.SECURITY_AUTHENTICATION, "simple");
          env.put(Context.SECURITY_PRINCIPAL, username);
          env.put(Context.SECURITY_CREDENTIALS, new String(password));
        }

        if (!version.equals(EMPTYSTRING)) {
          env.put("java.naming.ldap.version", version);
        }
        // JNDI gives this attribute as a String unless it is named binary, as the other
        // certificate attributes are by default.
        env.put("java.naming.ldap.attributes.binary", "usersmimecertificate");

        ctx = new InitialDirContext(env);
        // The search below is relative to this entry.
        subCtx = (DirContext)ctx.lookup(dn);

        // Search the entry and its subtree, returning only the
        // certificate attributes.
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // A hit on this limit, or on the count limit of 100, is not caught separately. It falls
        // through to the generic NamingException handler.
        ctls.setTimeLimit(5000); // block not longer than 5000 ms

        String[] returningAttributs = null;

        // Any certType other than ALLCERTS or EECERTS, including unknown values, requests the CA
        // attributes.
        if (certType == ALLCERTS) {
          // Each attribute is requested with and without the ;binary option, so the value comes
          // back under whichever name the server uses.
          returningAttributs = new String[]{
                           "usersmimecertificate;binary", "usersmimecertificate",
                           "usercertificate;binary", "usercertificate",
                           "cACertificate;binary", "cACertificate",
                           "crossCertificatePair;binary", "crossCertificatePair"};
        }
        else if (certType == EECERTS) { // EE-certs
          returningAttributs = new String[]{
                           "usersmimecertificate;binary", "usersmimecertificate",
                           "usercertificate;binary", "usercertificate"};
        }
        else { // CA-certs
          returningAttributs = new String[]{
                           "cACertificate;binary", "cACertificate",
                           "crossCertificatePair;binary", "crossCertificatePair"};
        }

        ctls.setCountLimit(100); // max number of obj.
        ctls.setReturningAttributes(returningAttributs);
        // The empty name searches subCtx's own entry and its subtree. Only entries that have a cn
        // attribute match.
        NamingEnumeration enumeration = subCtx.search("", "(cn=*)", ctls);

        Vector vector = new Vector();

        // For each search result, try to parse every returned attribute
        // value as a certificate.

        while (enumeration.hasMore()) {
          SearchResult si = (SearchResult)enumeration.nextElement();
          Attributes attrs = si.getAttributes();

          NamingEnumeration attrEnum = attrs.getIDs();

          while (attrEnum.hasMore()) {
            String attributeID = (String)attrEnum.nextElement();
            Attribute attribute = attrs.get(attributeID);
            // Only the first value of each attribute is read, so further values of a multi-valued
            // attribute are skipped.
            byte[] cert_encoded = (byte[])attribute.get();

            // Values that do not parse as a single certificate are dropped silently.
            try {
              X509Certificate cert = new X509Certificate(cert_encoded);
              vector.addElement(cert);
            }
            catch (CertificateException ce) {
              // got no valid certificate
            }
          }

        }

        // The result is an empty Vector when no attribute value parsed.
        return vector;

      }
      catch (CommunicationException ce) { // connect errors
        throw new TransientTmException(
            "Cannot connect to host " + url + ". ");
      }
      catch (NameNotFoundException nnfe) { // record not found
        throw new TransientTmException("Cannot find " + dn +
             " in directory " + url);
      }
      catch (NamingException ne) {
        throw new TransientTmException(
            "Cannot connect to host " + url + ". ");
      }
      finally {
        // The contexts are closed on the error paths too, so no connection is left open.
        try {
          if (ctx != null) {
            ctx.close();
          }
          if (subCtx != null) {
            subCtx.close();
          }
        }
        catch (NamingException ne) {
          // the result or the error above stands
        }
      }

    }

     /**
     * Retrieves stored certificates from a LDAP directory for the given
     * search patterns.
     * Returns a Vector of iaik.x509.X509Certificate objects.
     *
     * If the directory entry the DN points to has child-nodes, they are
     * also evaluated.
     *
     * @param url  LDAP-URL
     * @param dn   DN
     * @param username   Username for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param password   Password for authentication towards the LDAP server. Leave
     *                   blank for anonymous access.
     * @param version   LDAP version. Supported values: "2" or "3"
     * @param searchPattern   Search pattern for LDAP entry names.
     * @param certType   Search for EE-certs or CA-certs? Use the
     *   static final int constants EECERTS or CACERTS
     *   declared in this class.
     * @param timeLimit    Max number of milliseconds to wait for LDAP reply.
     * @param countLimit    Max hits.
     * @returns  Certs as Vector(iaik.x509.X509Certificate).
     *           Empty Vector if no certificates are stored
     *           in the LDAP directory.
     */
    public Vector searchCertificates(
                        String url, String dn, String username,
                        char[] password, String version,
                        String searchPattern, int certType,
                        int timeLimit, int countLimit)
        throws TransientTmException {

      final String EMPTYSTRING = String.valueOf(' ');

      DirContext ctx = null;

      // A DN of " " becomes the empty name, so the search starts at the base given by the provider
      // URL.
      if (dn.equals(EMPTYSTRING)) {
        dn = "";
      }

      try {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);

        if (username.equals(EMPTYSTRING)) {
          // anonymous access - no authentication
          env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        else {
          // username + password are supplied
          env.put(Context.SECURITY_AUTHENTICATION, "simple");
          env.put(Context.SECURITY_PRINCIPAL, username);
          env.put(Context.SECURITY_CREDENTIALS, new String(password));
        }

        if (!version.equals(EMPTYSTRING)) {
          env.put("java.naming.ldap.version", version);
        }
        // JNDI gives this attribute as a String unless it is named binary, as the other
        // certificate attributes are by default.
        env.put("java.naming.ldap.attributes.binary", "usersmimecertificate");

        ctx = new InitialDirContext(env);

        // Search the subtree, returning only the certificate attributes.
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        // Per SearchControls, a limit of 0 means no time limit and a count limit of 0 means no
        // count limit.
        ctls.setTimeLimit(timeLimit); // block no longer than timeLimit ms
        ctls.setCountLimit(countLimit);

        String[] returningAttributs = null;

        // Any certType other than CACERTS, including ALLCERTS, selects the EE attributes only.
        if (certType == CACERTS) {
          returningAttributs = new String[]{
                           "cACertificate;binary", "cACertificate",
                           "crossCertificatePair;binary",
                           "crossCertificatePair"};
        }
        else { // EE-certs
          returningAttributs = new String[]{
                           "usersmimecertificate;binary", "usersmimecertificate",
                           "usercertificate;binary", "usercertificate"
                          };
        }

        ctls.setReturningAttributes(returningAttributs);
        // searchPattern is passed unchanged as the LDAP filter, and the search is relative to dn.
        NamingEnumeration enumeration = ctx.search(dn, searchPattern, ctls);

        Vector vector = new Vector();

        // For each search result, try to parse every returned attribute
        // value as a certificate.

        while (enumeration.hasMore()) {
          SearchResult si = (SearchResult)enumeration.nextElement();
          Attributes attrs = si.getAttributes();
          NamingEnumeration attrEnum = attrs.getIDs();

          while (attrEnum.hasMore()) {
            String attributeID = (String)attrEnum.nextElement();
            Attribute attribute = attrs.get(attributeID);
            // Only the first value of each attribute is used.
            byte[] cert_encoded = (byte[])attribute.get();

            try {
              X509Certificate cert = new X509Certificate(cert_encoded);
              vector.addElement(cert);
            }
            catch (CertificateException ce) {
              // got no valid certificate
            }
          }

        }

        return vector;

      }
      catch (CommunicationException ce) { // connect errors
        throw new TransientTmException(
            "Cannot connect to host " + url + ". ");
      }
      catch (NameNotFoundException nnfe) { // record not found
        throw new TransientTmException("Cannot find " + dn +
             " in directory " + url);
      }
      catch (SizeLimitExceededException slee) { // too many hits
        // This can surface while iterating, and certificates already collected are then discarded.
        // Both limit catches must stay above the NamingException catch.
        throw new TransientTmException("Maximum number of hits exceeded. ");
      }
      catch (TimeLimitExceededException tlee) { // search timed out
        throw new TransientTmException("Time out exceeded. ");
      }
      catch (NamingException ne) {
        throw new TransientTmException(
            "Cannot connect to host " + url + ". ");
      }
      finally {
        // ctx is closed on the error paths too, so no connection is left open.
        try {
          if (ctx != null) {
            ctx.close();
          }
        }
        catch (NamingException ne) {
          // the result or the error above stands
        }
      }

    }

}
