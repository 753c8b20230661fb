package iaik.apps.trustmanager.ldap;

import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.apps.trustmanager.utils.X500Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * This class provides a simple interface to access an LDAP Certificate Repository.
 */


public class LDAPInterface {


  private final static boolean DEBUG = false;
  /**
   * Authentication modes.
   */
  public final static String NO_AUTHENTICATION = "none";

  public final static String SIMPLE_AUTHENTICATION = "simple";

  public final static String CRAM_MD5_AUTHENTICATION = "CRAM-MD5";

  private DirContext rootCtx = null;
  /**
   * subCtx is a cursor that putCert and removeCert move through the tree while they run. An
   * instance must not be used by two threads at once.
   */
  private DirContext subCtx = null;

  private boolean initialized = false;
  private String initialRootContext = null;

  private String ldapUrl = null;

  /**
   * These are the search defaults: at most 20 results and 30000 ms, that is 30 seconds.
   */
  private int countLimit = 20;
  private int timeLimit = 30000;

  private String certAttribute = "userCertificate;binary";

  private String certAttributeNetscape = "userSMIMECertificate;binary";

  /**
   * Creates a LDAPInterface Object. Call method init() before calling any other method.
   */
  public LDAPInterface() {

  }

  /**
   * Connects to the server root given by the LDAP URL; dn is the base of all searches and of
   * putUserCert. The bind is anonymous unless user name and password are both given, and the
   * LDAP version is set only if it is "2" or "3", as in Utils.testConnection.
   */
  public void init(String ldapUrl, String dn, String userName, char[] password, String version) throws ConfigurationException {
    this.ldapUrl = TrustmanagerUtils.adaptURLString(ldapUrl);
    this.initialRootContext = (dn == null) ? "" : dn.trim();
    Hashtable env = new Hashtable(11);
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, this.ldapUrl);
    if ((userName == null) || (userName.trim().length() < 1) || (password == null) || (password.length < 1)) {
      env.put(Context.SECURITY_AUTHENTICATION, NO_AUTHENTICATION);
    }
    else {
      env.put(Context.SECURITY_AUTHENTICATION, SIMPLE_AUTHENTICATION);
      env.put(Context.SECURITY_PRINCIPAL, userName.trim());
      env.put(Context.SECURITY_CREDENTIALS, new String(password));
    }
    if ((version != null) && (version.equals("2") || version.equals("3"))) {
      env.put("java.naming.ldap.version", version);
    }
    try {
      rootCtx = new InitialDirContext(env);
    } catch (NamingException ne) {
      throw new ConfigurationException("Connection to LDAP-Server failed: " + ne.getMessage());
    }
    initialized = true;
  }

  /**
   * Precondition: subCtx points at the parent. On return it points at the country entry, whether
   * that entry was found or created.
   */
  private void pathFinder_Country ( String rdnValue){

    try {
      subCtx = (DirContext) subCtx.lookup("\""+"c=" + Rdn.escapeValue(rdnValue)+"\"");
    }
    catch (NamingException ne) {
      // In the lookups as in the creation, the name is quoted so JNDI takes it as one name
      // component, and the value is escaped so it stays one RDN value. Any lookup failure is taken
      // to mean the entry does not exist. If creation then fails, the error is rethrown as
      // InternalErrorException, and the levels made so far stay in place.
      String dn = "\""+"c=" + Rdn.escapeValue(rdnValue)+"\"";

      // Set up Country
      Attribute objectClass = new BasicAttribute("objectclass");
      objectClass.add("top");
      objectClass.add("country");

      Attribute at_c = new BasicAttribute("c", rdnValue);

      Attributes attrs = new BasicAttributes();
      attrs.put(objectClass);
      attrs.put(at_c);  // mandatory attribute

      // Writing entry to LDAP...
      try {
        subCtx.createSubcontext(dn, attrs);
        subCtx = (DirContext) subCtx.lookup(dn);
      } catch (NamingException newe) {
        throw new InternalErrorException("Writing to LDAP failed: "+newe.getMessage());
      }

    }

  }

  private void pathFinder_Organization ( String rdnValue){

    try {
      subCtx = (DirContext) subCtx.lookup("\""+"o=" + Rdn.escapeValue(rdnValue)+"\"");
    }
    catch (NamingException ne) {
      String dn = "\""+"o=" + Rdn.escapeValue(rdnValue)+"\"";

      // Set up Organization
      Attribute objectClass = new BasicAttribute("objectclass");
      objectClass.add("top");
      objectClass.add("organization");

      Attribute at_o = new BasicAttribute("o", rdnValue);

      Attributes attrs = new BasicAttributes();
      attrs.put(objectClass);
      attrs.put(at_o);  // mandatory attribute

      // Writing entry to LDAP...
      try {
        subCtx.createSubcontext(dn, attrs);
        subCtx = (DirContext) subCtx.lookup(dn);
      } catch (NamingException newe) {
        throw new InternalErrorException("Writing to LDAP failed: "+newe.getMessage());
      }

    }

  }


  private void pathFinder_OrganizationalUnit ( String rdnValue){

    try {
      subCtx = (DirContext) subCtx.lookup("\""+"ou=" + Rdn.escapeValue(rdnValue)+"\"");
    }
    catch (NamingException ne) {
      String dn = "\""+"ou=" + Rdn.escapeValue(rdnValue)+"\"";

      // Set up organizational unit
      Attribute objectClass = new BasicAttribute("objectclass");
      objectClass.add("top");
      objectClass.add("organizationalUnit");

      Attribute at_ou = new BasicAttribute("ou", rdnValue);

      Attributes attrs = new BasicAttributes();
      attrs.put(objectClass);
      attrs.put(at_ou);  // mandatory attribute

      // Writing entry to LDAP...
      try {
        subCtx.createSubcontext(dn, attrs);
        subCtx = (DirContext) subCtx.lookup(dn);
      } catch (NamingException newe) {
        throw new InternalErrorException("Writing to LDAP failed: "+newe.getMessage());
      }

    }

  }


  /**
   * The person object class requires sn, so sn is filled with the same value as cn.
   */
  private void pathFinder_CommonName ( String rdnValue){

    try {
      subCtx = (DirContext) subCtx.lookup("\""+"cn=" + Rdn.escapeValue(rdnValue)+"\"");
    }
    catch (NamingException ne) {
      String dn = "\""+"cn=" + Rdn.escapeValue(rdnValue)+"\"";

      // Set up common name entry
      Attribute objectClass = new BasicAttribute("objectclass");
      objectClass.add("top");
      objectClass.add("person");

      Attribute at_cn = new BasicAttribute("cn", rdnValue);
      Attribute at_sn = new BasicAttribute("sn", rdnValue);


      Attributes attrs = new BasicAttributes();
      attrs.put(objectClass);
      attrs.put(at_cn);  // mandatory attribute
      attrs.put(at_sn);  // mandatory attribute

      // Writing entry to LDAP...
      try {
        subCtx.createSubcontext(dn, attrs);
        subCtx = (DirContext) subCtx.lookup(dn);
      } catch (NamingException newe) {
        throw new InternalErrorException("Writing to LDAP failed: "+newe.getMessage());
      }

    }


  }

  /**
   * put a single certificate.
   *
   * @param cert the certificate to be put.
   * @throws NamingException
   */
  public void putCert(X509Certificate cert) throws NamingException {

    // This check and the ones in the other public methods rely on the initialized flag, which
    // only a successful init sets.
    if (initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server is not initialized. ");
    }

    // The cursor is reset to the root so each certificate's path is resolved from the top.
    subCtx = rootCtx;
    Vector attr = new Vector();
    Vector attrValue = new Vector();
    String rdn[];

    // Values are gathered as country, organization, unit, then common name, whatever their order
    // in the certificate's subject. This order sets the depth of each level in the tree. Each
    // value of a repeated type adds one more level. If no values are found at all, the leaf lookup
    // below reads index -1 and throws.
    rdn = X500Utils.getCountry(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("c");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getOrganization(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("o");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getOrganizationalUnit(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("ou");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getCommonName(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("cn");
        attrValue.addElement(rdn[i]);
      }
    }

    //trim vectors
    attr.trimToSize();
    attrValue.trimToSize();

    // The last collected value is left out on purpose. It becomes the leaf certificate entry
    // written below, not a path level. Each earlier value moves subCtx one level down and creates
    // the level if it is missing. For example, C=AT, O=Org, OU=A, OU=B, CN=Server1 gives the path
    // c=AT / o=Org / ou=A / ou=B, with the leaf under ou=B.
    for (int i = 0; i < attr.size()-1; i++) {

      if (attr.elementAt(i) == "c")
        this.pathFinder_Country((String) attrValue.elementAt(i));
      if (attr.elementAt(i) == "o")
        this.pathFinder_Organization((String) attrValue.elementAt(i));
      if (attr.elementAt(i) == "ou")
        this.pathFinder_OrganizationalUnit((String) attrValue.elementAt(i));
      if (attr.elementAt(i) == "cn")
        this.pathFinder_CommonName((String) attrValue.elementAt(i));
    } // end for-loop


    // Add cert
    // 1. add Attribute list
    // 2. add certificate

    String commonName = Rdn.escapeValue(attrValue.elementAt(attrValue.size() - 1) + "---id-" + cert.getSerialNumber());
    // The leaf name is the last value plus "---id-" plus the serial number. For example, CN
    // Server1 with serial 42 gives cn=Server1---id-42, so two certificates with one subject get
    // separate entries. If any NamingException comes back from this lookup, the entry is treated
    // as missing and created. If the lookup succeeds, nothing is written, so putting the same
    // certificate again changes nothing.
    try {
      subCtx = (DirContext) subCtx.lookup("\"" + attr.elementAt(attrValue.size() - 1) + "=" + commonName + "\"");
    }
    catch (NamingException ne) {

      // The leaf uses the last path value for both cn and sn, even when that value came from an OU
      // or O rather than a CN.
      Attribute objectClass = new BasicAttribute("objectclass");
      objectClass.add("top");
      objectClass.add("person");
      objectClass.add("inetOrgPerson");

      Attribute at_cn = new BasicAttribute("cn", attrValue.elementAt(attrValue.size() - 1));
      Attribute at_sn = new BasicAttribute("sn", attrValue.elementAt(attrValue.size() - 1));

      byte cert_encoded[] = null;
      try {
        cert_encoded = cert.getEncoded();
      } catch (CertificateEncodingException cee) {
        throw new InternalErrorException("Could not encode certificate: " + cee.getMessage());
      }
      Attribute at_cert = new BasicAttribute("userCertificate;binary", cert_encoded);

      Attributes attrs = new BasicAttributes();
      attrs.put(objectClass);
      attrs.put(at_cn);  // mandatory attribute
      attrs.put(at_sn);  // mandatory attribute
      attrs.put(at_cert);

      String[] email = X500Utils.getEMail(cert);
      if (email != null && email.length > 0) {
        for (int i = 0; i < email.length; i++) {
          Attribute at_mail = new BasicAttribute("mail", email[i]);
          attrs.put(at_mail);
        }
      }

      String dn = "\"" + attr.elementAt(attrValue.size() - 1) + "=" + commonName + "\"";
      // Writing entry to LDAP...
      try {
        subCtx.createSubcontext(dn, attrs);
        subCtx = (DirContext) subCtx.lookup(dn);
      } catch (NamingException newe) {
        throw new InternalErrorException("Writing to LDAP failed: " + newe.getMessage());
      }
    }

  }

  /**
   * put a chain of certificates.
   *
   * @param cert is an array containing all certificates.
   * @throws NamingException may be thrown if there are any problems with the LDAP connection.
   */
  public void putCertChain(X509Certificate cert[]) throws NamingException {

    // A null or empty chain does nothing. Each certificate is stored on its own, so a failure
    // partway leaves the earlier ones written.
    if (cert != null && cert.length > 0) {
      for (int i = 0; i < cert.length; i++) {
        this.putCert(cert[i]);
      }
    }


  }

  /**
   * Set's search constraints for a sub sequential search.
   *
   * @param timeLimit the maximum time to wait for a result.
   * @param countLimit the maximum number of returned result objects.
   */
  public void setSearchConstraints(int timeLimit, int countLimit) {
    // Negative values are ignored and keep the previous limit. Zero is passed through, and JNDI
    // treats zero as no limit.
    if (timeLimit >= 0) this.timeLimit = timeLimit;
    if (countLimit >= 0) this.countLimit = countLimit;
  }

  /**
   * Returns all certifcates issued to the given email address.
   *
   * @param email the email address to search for.
   * @param netscapeDirectory switches between netscape directory(true) and MS Exchange Directory(false)
   */
  public X509Certificate[] getCertbyEmail(String email, boolean netscapeDirectory) throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    //setup search controls
    SearchControls constraints = new SearchControls();
      // The search covers the whole subtree below initialRootContext. Only the certificate
      // attribute for the chosen directory type is returned.
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setTimeLimit(timeLimit);
      constraints.setCountLimit(countLimit);
    if (netscapeDirectory)
      constraints.setReturningAttributes(new String[]{this.certAttributeNetscape});
    else
      constraints.setReturningAttributes(new String[]{this.certAttribute});

    // A null address throws NullPointerException here, before any search.
    email = email.trim();
    // the email address is passed as filter argument so that it gets escaped
    String filter = "(mail={0})";

        /*
      certVector = vector with all the certificates found for the specified email address
       */
      Vector certVector = new Vector();
    try {
      /*
 NamingExceptions thrown:
 1. if no connection is available
      2. if x500 distinguished name format is not valid
 */
      NamingEnumeration results = rootCtx.search(this.initialRootContext, filter, new Object[]{email}, constraints);


      /*
      NamingExceptions thrown:
      1. if attribute has no associated value(s) with it.
      2. if failure occurs when getting value.
      */
      while (results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        Attributes attributes = si.getAttributes();

        // get a certificate attribute
        Attribute attribute;
        if (netscapeDirectory)
          attribute = attributes.get(this.certAttributeNetscape); // userSMIMECertificate
        else
          attribute = attributes.get(this.certAttribute); // userCertificate
        if (attribute == null)
          continue;

        NamingEnumeration aCert = attribute.getAll();
        while (aCert.hasMoreElements()) {
          // The cast to byte[] relies on the ";binary" option in the attribute name. With that
          // option the value comes back as raw bytes, not a string.
          certVector.addElement(new X509Certificate((byte[]) (aCert.nextElement())));
        }
      }
    }

    catch (NamingException newe) {
          /*
          No error if no certificates could be found; certificates found before the exception are still returned
        */
      if (certVector.size() == 0) {
        return null;
      }
    }
    catch (CertificateException ce) {
      // A single undecodable value aborts the whole search, and certificates already decoded are
      // dropped.
      throw new InternalErrorException("Could not decode received certificate. ");
    }

    // Callers receive null, never an empty array, when nothing is found.
    if (certVector.size() == 0)
      return null;
    else {
      int size = certVector.size();
      X509Certificate[] certArray = new X509Certificate[size];
      for (int i = 0; i < size; i++) {
        certArray[i] = (X509Certificate) certVector.elementAt(i);
      }

      return certArray;
    }
  }

  /**
   *
   * Returns those CRLs with a specified commonName.
   * @param crl the commonName to search for.
   */
  public X509CRL[] getCRLbyCN(String crl) throws NamingException {
    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    //setup search controls
    SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setTimeLimit(timeLimit);
      constraints.setCountLimit(countLimit);
    // Only the binary CRL attribute is fetched, so its values arrive as byte arrays for decoding.
    constraints.setReturningAttributes(new String[]{"certificateRevocationList;binary"});

    crl = crl.trim();
    // the common name is passed as filter argument so that it gets escaped
    String filter = "(cn={0})";

        /*
      crlVector = vector with all the CRLs found for the specified common name
       */
      Vector crlVector = new Vector();
    try {
      /*
 NamingExceptions thrown:
 1. if no connection is available
      2. if x500 distinguished name format is not valid
 */
      NamingEnumeration results = rootCtx.search(this.initialRootContext, filter, new Object[]{crl}, constraints);


      /*
      NamingExceptions thrown:
      1. if attribute has no associated value(s) with it.
      2. if failure occurs when getting value.
      */
      while (results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        Attributes attributes = si.getAttributes();

        // get a CRL attribute
        Attribute attribute = attributes.get("certificateRevocationList;binary");
        if (attribute == null)
          continue;

        NamingEnumeration aCRL = attribute.getAll();
        while (aCRL.hasMoreElements()) {
          crlVector.addElement(new X509CRL((byte[]) (aCRL.nextElement())));
        }
      }
    }

    catch (NamingException newe) {
          /*
          No error if no CRLs could be found; CRLs found before the exception are still returned
        */
      if (crlVector.size() == 0) {
        return null;
      }
    }
    catch (CRLException crle) {
      throw new InternalErrorException("Could not decode received certificate. ");
    }

    if (crlVector.size() == 0)
      return null;
    else {
      int size = crlVector.size();
      X509CRL[] crlArray = new X509CRL[size];
      for (int i = 0; i < size; i++) {
        crlArray[i] = (X509CRL) crlVector.elementAt(i);
      }

      return crlArray;
    }


  }

  /**
   *
   * Returns the CRLs that are published by the Certification Repository
   */
  public X509CRL[] getCRL() throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    //setup search controls
    SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setTimeLimit(timeLimit);
      constraints.setCountLimit(countLimit);
    constraints.setReturningAttributes(new String[]{"certificateRevocationList;binary"});

    // This presence filter matches every entry that has any CRL value below the root context.
    String filter = "(certificateRevocationList=*)";

    /*
     crlVector = vector with all the CRLs found
      */
    Vector crlVector = new Vector();
    try {
      /*
 NamingExceptions thrown:
 1. if no connection is available
      2. if x500 distinguished name format is not valid
 */
      NamingEnumeration results = rootCtx.search(this.initialRootContext, filter, constraints);


      /*
      NamingExceptions thrown:
      1. if attribute has no associated value(s) with it.
      2. if failure occurs when getting value.
      */
      while (results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        Attributes attributes = si.getAttributes();

        // get a CRL attribute
        Attribute attribute = attributes.get("certificateRevocationList;binary");

        NamingEnumeration aCRL = attribute.getAll();
        while (aCRL.hasMoreElements()) {
          crlVector.addElement(new X509CRL((byte[]) (aCRL.nextElement())));
        }
      }
    }

    catch (NamingException newe) {
          /*
          No error if no CRLs could be found; CRLs found before the exception are still returned
        */
      if (crlVector.size() == 0) {
        return null;
      }
    }
    catch (CRLException crle) {
      throw new InternalErrorException("Could not decode received certificate. ");
    }

    if (crlVector.size() == 0){
      return null;
    }
    else {
      int size = crlVector.size();
      X509CRL[] crlArray = new X509CRL[size];
      for (int i = 0; i < size; i++) {
        crlArray[i] = (X509CRL) crlVector.elementAt(i);
      }

      return crlArray;
    }


  }

  /**
   *
   * Prints the entries below dc=verisign, dc=com and returns the certificates of all entries
   * having a userSMIMECertificate attribute.
   */
  public X509Certificate[] getCert() throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    rootCtx.getSchema("dc=verisign, dc=com");
    NamingEnumeration certSchemaEnum = rootCtx.list("dc=verisign, dc=com");
    while(certSchemaEnum.hasMoreElements()){
        System.out.println(certSchemaEnum.nextElement());
    }



    //setup search controls
    SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setTimeLimit(timeLimit);
      constraints.setCountLimit(countLimit);
    constraints.setReturningAttributes(new String[]{this.certAttributeNetscape});

    String filter = "(userSMIMECertificate;binary=*)";

    /*
     certVector = vector with all the certificates found
      */
    Vector certVector = new Vector();
    try {
      /*
 NamingExceptions thrown:
 1. if no connection is available
      2. if x500 distinguished name format is not valid
 */
      NamingEnumeration results = rootCtx.search(this.initialRootContext, filter, constraints);


      /*
      NamingExceptions thrown:
      1. if attribute has no associated value(s) with it.
      2. if failure occurs when getting value.
      */
      while (results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        Attributes attributes = si.getAttributes();

        // get a certificate attribute
        Attribute attribute = attributes.get(this.certAttributeNetscape);

        NamingEnumeration aCert = attribute.getAll();
        while (aCert.hasMoreElements()) {
          certVector.addElement(new X509Certificate((byte[]) (aCert.nextElement())));
        }
      }
    }

    catch (NamingException newe) {
          /*
          No error if no certificates could be found; certificates found before the exception are still returned
        */
      if (certVector.size() == 0) {
        return null;
      }
    }
    catch (CertificateException ce) {
      throw new InternalErrorException("Could not decode received certificate. ");
    }

    if (certVector.size() == 0){
      return null;
    }
    else {
      int size = certVector.size();
      X509Certificate[] certArray = new X509Certificate[size];
      for (int i = 0; i < size; i++) {
        certArray[i] = (X509Certificate) certVector.elementAt(i);
      }

      return certArray;
    }


  }

  /**
   * Returns those certificates with a specified commonName.
   * @param cn the commonName to search for.
   * @param netscapeDirectory switches between netscape directory(true) and MS Exchange Directory(false)
   */
  public X509Certificate[] getCertbyCN(String cn, boolean netscapeDirectory) throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    //setup search controls
    SearchControls constraints = new SearchControls();
      constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
      constraints.setTimeLimit(timeLimit);
      constraints.setCountLimit(countLimit);
    if (netscapeDirectory)
      constraints.setReturningAttributes(new String[]{this.certAttributeNetscape});
    else
      constraints.setReturningAttributes(new String[]{this.certAttribute});

    cn = cn.trim();
    // the common name is passed as filter argument so that it gets escaped
    String filter = "(cn={0})";

        /*
      certVector = vector with all the certificates found for the specified common name
       */
      Vector certVector = new Vector();
    try {
      /*
 NamingExceptions thrown:
 1. if no connection is available
      2. if x500 distinguished name format is not valid
 */
      NamingEnumeration results = rootCtx.search(this.initialRootContext, filter, new Object[]{cn}, constraints);


      /*
      NamingExceptions thrown:
      1. if attribute has no associated value(s) with it.
      2. if failure occurs when getting value.
      */
      while (results.hasMore()) {
        SearchResult si = (SearchResult) results.next();
        Attributes attributes = si.getAttributes();

        // get a certificate attribute
        Attribute attribute;
        if (netscapeDirectory)
          attribute = attributes.get(this.certAttributeNetscape);
        else
          attribute = attributes.get(this.certAttribute);
        if (attribute == null)
          continue;

        NamingEnumeration aCert = attribute.getAll();
        while (aCert.hasMoreElements()) {
          certVector.addElement(new X509Certificate((byte[]) (aCert.nextElement())));
        }
      }
    }

    catch (NamingException newe) {
          /*
          No error if no certificates could be found; certificates found before the exception are still returned
        */
      if (certVector.size() == 0) {
        return null;
      }
    }
    catch (CertificateException ce) {
      throw new InternalErrorException("Could not decode received certificate. ");
    }

    if (certVector.size() == 0)
      return null;
    else {
      int size = certVector.size();
      X509Certificate[] certArray = new X509Certificate[size];
      for (int i = 0; i < size; i++) {
        certArray[i] = (X509Certificate) certVector.elementAt(i);
      }

      return certArray;
    }


  }

  /**
   * remove a single certificate.
   * @param cert the certificate to be removed.
   * @throws NamingException
   */
  public void removeCert(X509Certificate cert) throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server not is not correctly initialized. ");
    }

    subCtx = rootCtx;
    Vector attr = new Vector();
    Vector attrValue = new Vector();

    String rdn[];
    rdn = X500Utils.getCountry(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("c");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getOrganization(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("o");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getOrganizationalUnit(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("ou");
        attrValue.addElement(rdn[i]);
      }
    }
    rdn = X500Utils.getCommonName(cert);
    if (rdn != null) {
      for (int i = 0; i < rdn.length; i++) {
        attr.addElement("cn");
        attrValue.addElement(rdn[i]);
      }
    }

    //trim vectors
    attr.trimToSize();
    attrValue.trimToSize();

    // cert_present stays true only if every path level and the leaf itself were found. Otherwise
    // nothing is deleted, but the cleanup of empty levels still runs.
    boolean cert_present = true;
    DirContext ctx = null;
    Vector ctxArray = new Vector();

    int i = 0;
    // ctxArray[k] keeps the context at depth k before descending, so ctxArray[0] is rootCtx.
    // attr[k] names the child of ctxArray[k]. A failed lookup only clears cert_present, and the
    // loop goes on. When the loop ends, i is the leaf index, which the next line depends on.
    for (i = 0; i < attr.size() - 1; i++) {

      try {
        ctxArray.addElement(subCtx);
        subCtx = (DirContext) subCtx.lookup("\"" + attr.elementAt(i) + "=" + Rdn.escapeValue(attrValue.elementAt(i)) + "\"");
      } catch (NamingException newe) {
        cert_present = false;
      }
    } // end for-loop


    // This uses the same leaf naming as putCert, last value plus "---id-" plus serial, so both
    // methods must keep it in step.
    String subContextName = "\"" + attr.elementAt(i) + "=" + Rdn.escapeValue(attrValue.elementAt(i) + "---id-" + cert.getSerialNumber()) + "\"";
    if (cert_present) {
      try {
        ctxArray.addElement(subCtx);
        subCtx = (DirContext) subCtx.lookup(subContextName);
      } catch (NamingException newe) {
        cert_present = false;
      }
    }

    // remove user certificate
    if (cert_present) {
      try {
        ((DirContext) ctxArray.elementAt(ctxArray.size() - 1)).destroySubcontext(subContextName);
      } catch (NamingException newe) {
        throw new InternalErrorException("Removing LDAP entry failed: " + newe.getMessage());
      }
    }

    // remove parent entries that have become empty
    for (i = ctxArray.size()-1; i > 0; i--) {
      NamingEnumeration nEnum = ((DirContext) ctxArray.elementAt(i)).list("");

      if (nEnum.hasMoreElements() == false)
        ((DirContext) ctxArray.elementAt(i - 1)).destroySubcontext("\"" + attr.elementAt(i - 1) + "=" + Rdn.escapeValue(attrValue.elementAt(i - 1)) + "\"");
    }
  } // end method removeCert

  /**
   * puts a user certificate to the LDAP directory without any special Certificate extension.
   * @param cert the certificate to be put.
   * @throws NamingException
   */
  public void putUserCert(X509Certificate cert,boolean netscapeDirectory) throws NamingException {

    if (this.initialized == false) {
      throw new ConfigurationException("Connection to LDAP-Server is not initialized. ");
    }

    Attribute objectClass = new BasicAttribute("objectclass");
    objectClass.add("top");
    objectClass.add("person");
    objectClass.add("inetOrgPerson");

    String commonName[] = X500Utils.getCommonName(cert);
    // Only the first common name is used. If the certificate has no CN, this fails. The surname is
    // the second part of the split name.
    String splitName[] = X500Utils.splitCommonName(commonName[0]);
    String surName = splitName[1];

    String mails[] = X500Utils.getEMail(cert);

    byte cert_encoded[] = null;
    try {
      cert_encoded = cert.getEncoded();
    } catch (CertificateEncodingException cee) {
      throw new InternalErrorException("Could not encode certificate: " + cee.getMessage());
    }

    Attribute at_cn = new BasicAttribute("cn", commonName[0]);
    Attribute at_sn = new BasicAttribute("sn", surName);
    Attribute at_cert = null;
    if (netscapeDirectory)
      at_cert = new BasicAttribute(certAttributeNetscape, cert_encoded);
    else
      at_cert = new BasicAttribute(certAttribute, cert_encoded);


    Attributes attrs = new BasicAttributes();
    attrs.put(objectClass);
    attrs.put(at_cn);  // mandatory attribute
    attrs.put(at_sn);  // mandatory attribute
    attrs.put(at_cert);

    if (mails != null && mails.length > 0) {
      for (int i = 0; i < mails.length; i++) {
        Attribute at_mail = new BasicAttribute("mail", mails[i]);
        attrs.put(at_mail);
      }
    }

    // The entry is placed flat under initialRootContext, not in the country/organization tree used
    // by putCert. If an entry with this cn already exists, creation fails and becomes
    // InternalErrorException.
    String dn = "cn=" + Rdn.escapeValue(commonName[0]) + ", " + this.initialRootContext;
    dn = "\"" + dn + "\"";

    // Writing entry to LDAP...
    try {
      rootCtx.createSubcontext(dn, attrs);
    } catch (NamingException newe) {
      throw new InternalErrorException("Writing to LDAP failed: " + newe.getMessage());
    }
  }

  /**
   * Closes a LDAP connection.
   * @throws NamingException
   */
  public void close() throws NamingException {

    // The cursor context is closed before the root. After a put, subCtx may be a descendant of
    // rootCtx or the same object.
    if (this.subCtx != null)
      this.subCtx.close();

    if (this.rootCtx != null)
      this.rootCtx.close();


  }
}
