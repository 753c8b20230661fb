package iaik.apps.trustmanager.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers that read subject DN attributes and subject alternative name entries of IAIK
 * certificates as string arrays. The unchecked suppression covers the raw Vector and Enumeration
 * types used throughout.
 */
@SuppressWarnings("unchecked")
public class X500Utils {

  private final static boolean DEBUG = false;

  /**
   * Extracts the common name from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the common name is to
   *          be extracted
   * @return The common name of the certificate's subject.
   */
  public static String[] getCommonName(X509Certificate cert) {

    String[] commonNames = new String[0];

    // The cast requires getSubjectDN to return an IAIK Name. Any other Principal type fails here
    // with a ClassCastException.
    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      commonNames = subject.getRDNs(ObjectID.commonName);
    }

    return commonNames;
  }

  /**
   * Extracts the country from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the country is to be
   *          extracted
   * @return The country of the certificate's subject.
   */
  public static String[] getCountry(X509Certificate cert) {

    String[] country = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      country = subject.getRDNs(ObjectID.country);
    }

    return country;

  }

  /**
   * Returns the subject's emailAddress attributes first, then every rfc822Name from the subject
   * alternative name extension, all trimmed and lower-cased. For example, one subject email and
   * two extension emails give an array of length 3, with the subject entry at index 0. Duplicates
   * are kept.
   */
  public static String[] getEMail(X509Certificate cert) {

    String[] emails = null;
    
    Name subject = (Name) cert.getSubjectDN();
    
    if (subject != null) {
      emails = subject.getRDNs(ObjectID.emailAddress);
    }
    
    // The null check makes sure the length arithmetic and arraycopy below always get an array,
    // even when the subject yields no emailAddress values.
    if(emails == null) {
      emails = new String[0];
    }
    
    Vector emailVector = new Vector();
    try {
      SubjectAltName subjectalt = (SubjectAltName) cert
          .getExtension(SubjectAltName.oid);
      if (subjectalt != null) {
        GeneralNames generalNames = subjectalt.getGeneralNames();
        for (Enumeration e = generalNames.getNames(); e.hasMoreElements();) {
          GeneralName generalName = (GeneralName) e.nextElement();
          if (generalName.getType() == GeneralName.rfc822Name) {
            emailVector.addElement(generalName.getName());
          }
        }
      }
    } catch (X509ExtensionInitException e) {
      // SubjectAltName extension could not be parsed
    }
    
    emailVector.trimToSize();
    
    String result[] = new String[emails.length + emailVector.size()];
    
    // copy emails
        
    System.arraycopy(emails, 0, result, 0, emails.length);
    
    // copy email vector

    for (int i = 0; i < emailVector.size(); i++) {
      result[emails.length + i] = (String) emailVector.elementAt(i);
    }
    
    // Trimming runs before lower-casing on every entry, from both sources. Callers therefore
    // always receive a normalized form.
    for(int j = 0; j < result.length; j++) {
      
      // trim and lower-case email
      
      result[j] = result[j].trim();
      result[j] = result[j].toLowerCase();
      
    }
    
    return result;

  }

  /**
   * Collects every uniformResourceIdentifier entry of the subject alternative name extension, in
   * extension order. The result is an empty array when the extension is absent or cannot be
   * parsed.
   */
  public static String[] getURL(X509Certificate cert) {

    // look for URIs in the subject alternative name extension

    Vector uRLVector = new Vector();
    try {
      SubjectAltName subjectalt = (SubjectAltName) cert
          .getExtension(SubjectAltName.oid);
      if (subjectalt != null) {
        GeneralNames generalNames = subjectalt.getGeneralNames();
        for (Enumeration e = generalNames.getNames(); e.hasMoreElements();) {
          GeneralName generalName = (GeneralName) e.nextElement();
          if (generalName.getType() == GeneralName.uniformResourceIdentifier) {
            uRLVector.addElement(generalName.getName());
          }
        }
      }
    } catch (X509ExtensionInitException e) {
      // SubjectAltName extension could not be parsed
    }

    uRLVector.trimToSize();

    String[] result = new String[uRLVector.size()];

    for (int i = 0; i < uRLVector.size(); i++) {
      result[i] = (String) uRLVector.elementAt(i);
    }

    // trim and lower-case urls

    for (int j = 0; j < result.length; j++) {
      // trim and lower-case url
      result[j] = result[j].trim();
      // The whole URI is lower-cased, including any path or query part.
      result[j] = result[j].toLowerCase();
    }

    return result;
  }

  /**
   * Extracts the locality from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the locality is to be
   *          extracted
   * @return The locality of the certificate's subject.
   */
  public static String[] getLocality(X509Certificate cert) {

    String[] locality = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      locality = subject.getRDNs(ObjectID.locality);
    }

    return locality;

  }

  /**
   * Extracts the organization(s) from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the organization(s)
   *          is to be extracted
   * @return The organization(s) of the certificate's subject.
   */
  public static String[] getOrganization(X509Certificate cert) {

    String[] organizations = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      organizations = subject.getRDNs(ObjectID.organization);
    }

    return organizations;
  }

  /**
   * Extracts the organizational unit(s) from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the organizational
   *          unit(s) is to be extracted
   * @return The organizational unit(s) of the certificate's subject.
   */
  public static String[] getOrganizationalUnit(X509Certificate cert) {

    String[] organizationalUnits = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      organizationalUnits = subject.getRDNs(ObjectID.organizationalUnit);
    }

    return organizationalUnits;

  }

  /**
   * Extracts the state from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the state is to be
   *          extracted
   * @return The state of the certificate's subject.
   */
  public static String[] getState(X509Certificate cert) {

    String[] state = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      state = subject.getRDNs(ObjectID.stateOrProvince);
    }

    return state;
  }

  /**
   * Extracts the street from a X500 certificate.
   * 
   * @param cert
   *          the <code>X509Certificate</code> from which the street is to be
   *          extracted
   * @return The street of the certificate's subject.
   */
  public static String[] getStreet(X509Certificate cert) {

    String[] streetAddress = new String[0];

    Name subject = (Name) cert.getSubjectDN();

    if (subject != null) {
      streetAddress = subject.getRDNs(ObjectID.streetAddress);
    }

    return streetAddress;
  }

  /**
   * Splits at the last space, so everything before it is the first part and the final word is the
   * second. For "A B C" the result is {"A B", "C"}. For "A  B", splitPosition is 2, giving "A "
   * trimmed to "A", and "B". A single word "A" gives {"", "A"}.
   */
  public static String[] splitCommonName(String commonName) {

    // split common name into first and last name

    commonName = commonName.trim();

    // search for last space

    int splitPosition = commonName.lastIndexOf(" ");

    // first and last name

    String[] result = new String[2];

    result[0] = commonName.substring(0, Math.max(splitPosition, 0));
    result[0] = result[0].trim();

    result[1] = commonName.substring(splitPosition + 1);

    return result;

  }

  /**
   * Produces "Label: value" lines. Their order is fixed by the sequence of lookups below, not by
   * the order of attributes in the name. Within one attribute type, values keep the order getRDNs
   * returns. Attribute types not listed here are left out.
   */
  public static String[] parseRDN(Name rdn) {

    Vector vector = new Vector();

    String name[] = null;

    int i = 0;

    name = rdn.getRDNs(ObjectID.country);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Country: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.locality);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Locality: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.stateOrProvince);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("State: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.organization);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Organization: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.organizationalUnit);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Organizational Unit: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.commonName);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Common Name: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.surName);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Surname: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.givenName);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Given Name: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.initials);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Initials: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.generationQualifier);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Generation Qualifier: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.title);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Title: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.dnQualifier);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        // dnQualifier values are labeled "Domain Name".
        vector.addElement("Domain Name: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.emailAddress);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Email: " + name[i].trim());
      }
    }
    ObjectID objID = new ObjectID("2.5.4.41");
    name = rdn.getRDNs(objID);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Name: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.domainComponent);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("DomainComponent: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.streetAddress);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Street: " + name[i].trim());
      }
    }
    name = rdn.getRDNs(ObjectID.uniqueIdentifier);
    if (name != null) {
      for (i = 0; i < name.length; i++) {
        vector.addElement("Unique Identifier: " + name[i].trim());
      }
    }

    String[] result = new String[vector.size()];

    for (i = 0; i < result.length; i++) {
      result[i] = (String) vector.elementAt(i);
    }

    return result;
  }

  /**
   * Produces one "Label: value" line per general name, in the order of the enumeration. A name
   * whose type matches none of the checks below adds no line. The types are mutually exclusive, so
   * each name adds at most one line.
   */
  public static String[] parseGeneralNames(GeneralNames gns) {

    Vector vector = new Vector();

    GeneralName gn = null;

    for (Enumeration names = gns.getNames(); names.hasMoreElements();) {
      gn = (GeneralName) names.nextElement();
      if (gn.getType() == GeneralName.directoryName) {
        vector.addElement("Directory Name: " + gn.getName());
      }
      if (gn.getType() == GeneralName.dNSName) {
        vector.addElement("DNS Name: " + gn.getName());
      }
      if (gn.getType() == GeneralName.ediPartyName) {
        vector.addElement("EDI Party Name: " + gn.getName());
      }
      if (gn.getType() == GeneralName.iPAddress) {
        vector.addElement("IP-Address: " + gn.getName());
      }
      if (gn.getType() == GeneralName.otherName) {
        vector.addElement("Other Name: " + gn.getName());
      }
      if (gn.getType() == GeneralName.registeredID) {
        vector.addElement("Registered ID: " + gn.getName());
      }
      if (gn.getType() == GeneralName.rfc822Name) {
        vector.addElement("Email: " + gn.getName());
      }
      if (gn.getType() == GeneralName.uniformResourceIdentifier) {
        vector.addElement("URI: " + gn.getName());
      }
      if (gn.getType() == GeneralName.x400Address) {
        vector.addElement("X.400 Address: " + gn.getName());
      }
    }

    String[] result = new String[vector.size()];

    for (int i = 0; i < result.length; i++) {
      result[i] = (String) vector.elementAt(i);
    }

    return result;
  }

}
