/*
 * Reads a DER-encoded certificate store file into a table that maps each alias to a Vector of
 * X509Certificate objects, then gathers the distinct email addresses found in those certificates.
 * read must run before getEmailAdresses, because the table is only created inside read. A
 * certificate filed under several aliases is counted once, keyed by the SHA digest of its
 * encoding. Addresses come from both the subject DN and the rfc822 entries of the subject
 * alternative name.
 */
package iaik.apps.trustmanager.sdk;

import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class can be used for reading out a certificate store file.
 */
public class ReadCertStore {
  
  /**
   * Maps each alias String to a Vector of X509Certificate objects. It stays null until read has
   * been called.
   */
  private Hashtable hashtable;
  
  
  public ReadCertStore () {
    
  }
  
  
  public void read (String complete_file_name) throws IOException {
    
    File certStore_file = new File(complete_file_name);
    
    // read the ASN.1 encoded stream
    FileInputStream inStream = new FileInputStream(certStore_file);
    byte[] certs_DER = new byte[inStream.available()];
    inStream.read(certs_DER);
    inStream.close();
    
    // decode it
    SEQUENCE certStore = null;
    try {
      // The file is expected to hold a SEQUENCE of records, each a SEQUENCE of a UTF8String alias
      // followed by a SEQUENCE of certificates.
      certStore = (SEQUENCE) DerCoder.decode(certs_DER);
    } catch (CodingException e) {
      throw new IOException("Unable to decode certificate store. ");
    }
    
    // init the Hashtable
    hashtable = new Hashtable();
    
    // decode the single certificate stores
    int size = certStore.countComponents();
    SEQUENCE record;
    // Records are processed in file order, and put replaces earlier entries, so when an alias
    // repeats, the last record with that alias wins.
    for (int i = 0; i < size; i++) {
      // single section of the whole store
      record = (SEQUENCE) certStore.getComponentAt(i);
      
      // extract alias
      UTF8String alias_ASN1 = (UTF8String) record.getComponentAt(0);
      // extract Vector of certificates
      SEQUENCE certificates_ASN1 = (SEQUENCE) record.getComponentAt(1);

      // decode values
      String alias = (String) alias_ASN1.getValue();
      Vector certVector = new Vector();
      int certSEQUENCESize = certificates_ASN1.countComponents();
      for (int j = 0; j < certSEQUENCESize; j++) {
        X509Certificate cert = new X509Certificate();
        try {
          // One undecodable certificate aborts the whole read. By then the table has already been
          // replaced and holds only the records decoded before the failure.
          cert.decode (certificates_ASN1.getComponentAt(j));
        }
        catch (CodingException e) {
          throw new IOException("Unable to decode certificate store. ");
        }
        certVector.addElement(cert);
      }
      
      // add values to the Hashtables
      hashtable.put(alias, certVector);
    }
  }
  
  
  
  public String[] getEmailAdresses () {
    Hashtable certs = new Hashtable();
    Hashtable emails = new Hashtable();
    
    // extract all certificates
    Enumeration e = hashtable.elements();
    while (e.hasMoreElements()) {
      
      Vector certVector = (Vector) e.nextElement();
      for (int i = 0; i < certVector.size(); i++) {
        X509Certificate cert = (X509Certificate) certVector.elementAt(i);
        
        // Keying by digest collapses copies of the same certificate that appear under different
        // aliases. Without this, they would be scanned twice, although the emails table would
        // still remove duplicate addresses.
        String alias = TrustmanagerUtils.byteArrayToString( makeCertHash (cert) );
        
        certs.put(alias, cert);
      }
    }
    
    // extract email addresses
    Enumeration enumeration = certs.elements();
    while (enumeration.hasMoreElements()) {
      X509Certificate cert = (X509Certificate) enumeration.nextElement();
      String[] emailAddresses;
      
      // look into subject distinguished name
      Name subject = (Name) cert.getSubjectDN();
      // getRDNs may return null or an empty array when the DN has no email attribute. Both cases
      // are skipped.
      emailAddresses = subject.getRDNs(ObjectID.emailAddress);
      if (emailAddresses != null && emailAddresses.length > 0) {
        
        // got it
        for (int i = 0; i < emailAddresses.length; i++) {
          String email = emailAddresses[i];
          email = email.trim();
          email = email.toLowerCase();
          emails.put(email, email);
        }
      }
      
      // look into subject alternative name
      try {
        // Any exception while reading the extension skips this certificate's alternative names.
        // Addresses already taken from its DN are kept.
        SubjectAltName subAlt = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
        if (subAlt != null) {
          // got it
          GeneralNames generalNames = (GeneralNames) subAlt.getGeneralNames();
          
          // find out rfc822-names (email addresses)
          Enumeration generalNames_enum = generalNames.getNames();
          while (generalNames_enum.hasMoreElements()) {
            GeneralName generalName = (GeneralName) generalNames_enum.nextElement();
            
            if (generalName.getType() == GeneralName.rfc822Name) {
              // got it
              String email = (String) generalName.getName();
              email = email.trim();
              email = email.toLowerCase();
              emails.put(email, email);
            }
          }
        }
      }
      catch (Exception o) {
        // cannot be found out -> do nothing
      }
      
    }
    
    // convert Hashtable emails into a String-Array
    int number = emails.size();
    // Returns null rather than an empty array when no address was found. The order of the result
    // follows Hashtable enumeration and is not sorted.
    if (number > 0) {
      String[] result = new String[number];
      Enumeration result_enum = emails.elements();
      int i = 0;
      while (result_enum.hasMoreElements()) {
        result[i] = (String) result_enum.nextElement();
        i++;
      }
      return result;
    }
    else
      return null;
  }

  
  
  private byte[] makeCertHash (X509Certificate cert) {
    MessageDigest sha = null;
    try {
      // "SHA" from the IAIK provider yields a SHA-1 digest. If the provider is not registered, the
      // call fails and surfaces as an InternalErrorException.
      sha = MessageDigest.getInstance("SHA", "IAIK");
    } catch (Exception e) {
      throw new InternalErrorException("Could not instantiate SHA from Provider IAIK. ");
    }
    
    try {
      // The digest covers the certificate's full DER encoding, so two certificates differing in
      // any byte get different keys.
      sha.update(cert.getEncoded());
    }
    catch (CertificateEncodingException e) {
      throw new InternalErrorException("Could not encode certificate: ".concat(String.valueOf(e.getMessage())));
    }
    return sha.digest();
  }
  
}
