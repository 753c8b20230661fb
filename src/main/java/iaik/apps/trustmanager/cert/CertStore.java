package iaik.apps.trustmanager.cert;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All certificates collected by TrustManager are stored internally here. All
 * methods are static. This class is instantiated automatically when the
 * hashtable is accessed the first time. <br>
 * The internal hashtable maps an alias string to a vector of certificates. The
 * alias string is the DER encoded bytes of the certificate's subject. In
 * addition, if a certificate is no CA certificate the subjectAltName extension
 * is searched for rfc822Names. These are added as aliases as well. The field
 * RDN:Email-Address from the subject of the certificate is also added as an
 * alias. Each certificate found is added to the vector using each alias assigned
 * to this certificate.
 */
public class CertStore {

  /** All certificates currently stored are in here. */
  private static Hashtable hashtable = new Hashtable();

  private static final boolean DEBUG = false;

  /** Starts an empty store, as a new home needs. */
  public CertStore() {
    hashtable = new Hashtable();
  }

  /**
   * Calculates the aliases for this certificate. For creating the aliases see
   * the class description.
   * 
   * @param cert
   *          the certificate for which the aliases are made.
   * @return the created aliases for this certificate.
   */
  private static String[] makeAlias(X509Certificate cert) {
    // A CA certificate gets only its DER-encoded subject as alias. Email addresses and the
    // subjectAltName are not used for it.
    if (TrustmanagerUtils.isCA(cert)) {
      // this is a CA certificate.
      // use the subject as the single alias for this certificate.

      byte[] subjectArray = null;

      Name subject = (Name) cert.getSubjectDN();
      if (subject != null) {
        subjectArray = subject.getEncoded();
        String[] aliasArray = new String[1];
        aliasArray[0] = TrustmanagerUtils.byteArrayToString(subjectArray);

        return aliasArray;
      } else {
        // A CA certificate without a subject cannot be given any alias, so it is rejected here.
        throw new InternalErrorException(
          "CA certificate contains an empty subject field. ");
      }
    } // this is no CA certificate

    // get the RDN:email-Address from the subject
    String[] emails;

    Name subject = (Name) cert.getSubjectDN();
    if (subject != null) {
      emails = subject.getRDNs(ObjectID.emailAddress);
    } else {
      emails = new String[0];
    }
    // A null result from getRDNs is treated like no email RDN at all.
    if (emails == null) {
      emails = new String[0];
    }
    
    // get all rfc822Names from the subjectAltName (if it exists)
    Vector emailVector = new Vector();
    // If the extension cannot be initialised, only the rfc822Name aliases are skipped. The subject
    // and email RDN aliases are still made.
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
      // just catch this exception. If there is no SubjectAltName
      // the list of rfc822Names stays empty.
    }
    emailVector.trimToSize();

    // add the DER encoded subject to the list of aliases
    subject = (Name) cert.getSubjectDN();
    byte[] subjectArray = null;
    if (subject != null) {
      subjectArray = subject.getEncoded();
    }
    
    // add the DER encoded SubjectAltName under which this
    // certificate is stored. To the get the contents of subjectAltName
    // just to an getExtension()
    SubjectAltName subjectAlt = null;
    // The subjectAltName is read again here to build the alias from its whole DER encoding,
    // independent of the rfc822Names collected above.
    try {
      subjectAlt = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
    } catch (X509ExtensionInitException e) {
      // nothing needs to be done
    }
    byte[] subjectAltArray = null;
    if (subjectAlt != null) {
      ASN1Object subjectAltASN1 = null;
      try {
        subjectAltASN1 = subjectAlt.toASN1Object();
      } catch (X509ExtensionException e) {
        throw new InternalErrorException(e.getMessage());
      }
      subjectAltArray = DerCoder.encode(subjectAltASN1);
    }

    // transform all email addresses to lowercase
    for (int i = 0; i < emails.length; i++) {
      // Email aliases are stored lower-cased and trimmed because the String lookups normalise
      // their argument the same way before searching. Changing one side breaks matching.
      emails[i] = emails[i].toLowerCase();
      emails[i] = emails[i].trim();
    }
    // transform all rfc822Names to lowercase
    for (int j = 0; j < emailVector.size(); j++) {
      // The same normalisation as the subject emails, so an address found in both places yields
      // equal alias strings. putCertificate then stores the certificate only once under that
      // alias.
      String tempString = ((String) emailVector.elementAt(j)).toLowerCase();
      tempString = tempString.trim();
      emailVector.setElementAt(tempString, j);
    }

    // create the list of aliases for the certificate
    int aliasCount = emails.length + emailVector.size();
    if (subjectArray != null) {
      aliasCount++;
    }
    if (subjectAltArray != null) {
      aliasCount++;
    }

    String[] aliases = new String[aliasCount];
    System.arraycopy(emails, 0, aliases, 0, emails.length);
    for (int k = emails.length; k < (emails.length + emailVector.size()); k++) {
      aliases[k] = (String) emailVector.elementAt(k - emails.length);
    }

    if (subjectArray != null) {
      aliases[emails.length + emailVector.size()] = 
        TrustmanagerUtils.byteArrayToString(subjectArray);
    }
    if (subjectAltArray != null) {
      // The subjectAltName alias always takes the last slot and the subject alias the one just
      // before the email aliases end. For example, one subject email, two rfc822Names, a subject
      // and a subjectAltName give 5 slots: [0] email, [1] and [2] rfc822Names, [3] subject, [4]
      // subjectAltName. Without a subject, the subjectAltName moves to slot 3 and the count stays
      // correct.
      aliases[aliases.length - 1] = 
        TrustmanagerUtils.byteArrayToString(subjectAltArray);
    }

    return aliases;
  }

  /**
   * Retrieves all stored certificates for the given alias. For the stored
   * aliases read the class doc.
   * 
   * @param alias
   *          the alias for which the certificates are searched.
   * @return the vector containing all certificates for the given alias.
   */
  private static X509Certificate[] getCerts(String alias) {
    // A new array is returned, so callers changing it do not alter the stored vector.
    Vector certVector = (Vector) hashtable.get(alias);

    if (certVector != null) {
      X509Certificate[] certArray = new X509Certificate[certVector.size()];
      for (int i = 0; i < certArray.length; i++) {
        certArray[i] = (X509Certificate) certVector.elementAt(i);
      }
      return certArray;
    } else {
      return new X509Certificate[0];
    }
  }

  /**
   * Searches the certstore for a certificate. The given alias gives the key
   * whithin the store.
   * 
   * @param emailaddress
   *          the alias to search for.
   * @return true if such a certificate was stored.
   */
  public static boolean containsCertificate(String emailaddress) {
    // A null address never matches and returns false instead of throwing.
    if (emailaddress == null) {
      return false;
    }

    // remove trailing spaces and make everything lowercase
    emailaddress = emailaddress.trim();
    emailaddress = emailaddress.toLowerCase();

    return hashtable.containsKey(emailaddress);
  }

  /**
   * Searches the certstore for a certificate. The given alias gives the key
   * whithin the store.
   * 
   * @param subject
   *          the alias for wich the certificate is searched.
   * @return true if such a certificate was stored.
   */
  public static boolean containsCertificate(Name subject) {
    if (subject == null) {
      return false;
    }

    // Subject aliases are compared as encoded bytes with no case or whitespace normalisation,
    // unlike email aliases.
    byte[] subjectBytes = subject.getEncoded();

    return hashtable.containsKey(TrustmanagerUtils.byteArrayToString(subjectBytes));
  }

  /**
   * Searches the certstore for a certificate. The given alias gives the key
   * whithin the store.
   * 
   * @param subjectAltName
   *          the alias for wich the certificate is searched.
   * @return true if such a certificate was stored.
   */
  public static boolean containsCertificate(SubjectAltName subjectAltName) {
    if (subjectAltName == null) {
      return false;
    }

    ASN1Object subjectAltNameASN1 = null;
    try {
      subjectAltNameASN1 = subjectAltName.toASN1Object();
    } catch (X509ExtensionException e) {
      throw new InternalErrorException(e.getMessage());
    }
    // This matches only a certificate whose entire subjectAltName extension encodes to the same
    // bytes, not one sharing a single name.
    byte[] subjectAltBytes = DerCoder.encode(subjectAltNameASN1);

    return hashtable.containsKey(TrustmanagerUtils
      .byteArrayToString(subjectAltBytes));
  }

  /**
   * Returns all certificates stored within the certstore. The given alias
   * gives the key whithin the store.
   * 
   * @param emailaddress
   *          the alias for wich the certificate is searched.
   * @return an array containing all certificates stored under the given
   *         keyword. The array is empty if nothing was found.
   */
  public static X509Certificate[] getCertificates(String emailaddress) {
    if (emailaddress == null) {
      return new X509Certificate[0];
    }

    // remove trailing spaces and make everything lowercase
    emailaddress = emailaddress.trim();
    emailaddress = emailaddress.toLowerCase();

    return getCerts(emailaddress);
  }

  /**
   * Returns all certificates stored within the certstore. The given alias
   * gives the key whithin the store.
   * 
   * @param subject
   *          the alias for wich the certificate is searched.
   * @return an array containing all certificates stored under the given
   *         keyword. The array is empty if nothing was found, null if
   *         subject is null.
   */
  public static X509Certificate[] getCertificates(Name subject) {
    // Unlike the other lookups, a null subject gives null rather than an empty array.
    if (subject == null) {
      return null;
    }
    byte[] subjectArray = subject.getEncoded();
    String alias = TrustmanagerUtils.byteArrayToString(subjectArray);

    return getCerts(alias);
  }

  /**
   * Returns all certificates stored within the certstore. The given alias
   * gives the key whithin the store.
   * 
   * @param subjectAlt
   *          the alias for wich the certificate is searched.
   * @return an array containing all certificates stored under the given
   *         keyword. The array is empty if nothing was found.
   */
  public static X509Certificate[] getCertificates(SubjectAltName subjectAlt) {
    if (subjectAlt == null) {
      return new X509Certificate[0];
    }
    ASN1Object subjectAltASN1 = null;
    try {
      subjectAltASN1 = subjectAlt.toASN1Object();
    } catch (X509ExtensionException e) {
      throw new InternalErrorException(e.getMessage());
    }
    byte[] subjectAltArray = DerCoder.encode(subjectAltASN1);
    String alias = TrustmanagerUtils.byteArrayToString(subjectAltArray);

    return getCerts(alias);
  }

  /**
   * Put a certificate into the certstore.
   * 
   * @param cert
   *          the certificate to put into the CertStore.
   */
  public static void putCertificate(X509Certificate cert) {
    // A null certificate is ignored.
    if (cert != null) {
      byte[] certDer = null;
      try {
        certDer = cert.getEncoded();
      } catch (CertificateEncodingException e) {
        // this should not happen at all!
        throw new InternalErrorException("Could not DER encode certificate. ");
      }

      // The certificate is added under every alias it has, so one certificate object can appear in
      // several vectors.
      String[] aliasArray = makeAlias(cert);

      for (int i = 0; i < aliasArray.length; i++) {
        Vector vect = (Vector) hashtable.get(aliasArray[i]);
        if (vect != null) {
          // we already have certificates...
          // check if this certificate is already stored
          // if not, just put it at the end of the vector

          X509Certificate certTemp;
          boolean finished = false;
          int certCounter = 0;
          while ((finished == false) && (certCounter < vect.size())) {
            certTemp = (X509Certificate) vect.elementAt(certCounter);
            try {
              // Duplicates are detected by comparing full DER encodings, so the same certificate
              // is kept once per alias. The same alias appearing twice in aliasArray is therefore
              // harmless.
              if (CryptoUtils.equalsBlock(certTemp.getEncoded(), certDer)) {
                finished = true;
              } else {
                certCounter++;
              }
            } catch (CertificateEncodingException e) {
              // this should not happen at all!
              throw new InternalErrorException(
                "Could not DER encode certificate. ");
            }
          } // end while certcounter verschieden groesse anz
          if (finished == false) {
            // we have to add the cert because it wasn't in the vector.
            vect.addElement(cert);
            hashtable.put(aliasArray[i], vect);
          }
        } else {
          // this is a new entry!
          Vector newRecord = new Vector();
          newRecord.addElement(cert);

          hashtable.put(aliasArray[i], newRecord);
        }
      } // end for alias.length
    } // end if cert not null
  }

  /**
   * Put an array of certificates into the certstore.
   * 
   * @param certArray
   *          the array of certificates. Beware that all certificates must be
   *          X509Certificates.
   */
  public static void putCertificateChain(X509Certificate[] certArray) {
    // A null array is ignored. Each element goes through putCertificate, so null elements are
    // skipped as well.
    if (certArray != null) {
      for (int j = 0; j < certArray.length; j++) {
        putCertificate(certArray[j]);
      }
    }
  }

  /**
   * Returns the number of certificates stored in this certstore.
   * 
   * @return the number of certificates stored in this certstore.
   */
  public static int size() {
    // Each certificate is stored under several aliases, so the table's own size counts aliases.
    // Keying by certificate hash counts each distinct certificate once.
    Hashtable temp = new Hashtable();

    for (Enumeration e = hashtable.elements(); e.hasMoreElements();) {
      Vector certVector = (Vector) e.nextElement();

      for (int i = 0; i < certVector.size(); i++) {
        X509Certificate cert = (X509Certificate) certVector.elementAt(i);
        String alias = TrustmanagerUtils.byteArrayToString(TrustmanagerUtils
          .makeCertHash(cert));
        temp.put(alias, cert);
      } // end for i certVector
    } // end for elements
    int count = temp.size();

    return count;
  }

  /**
   * Removes cert from the certstore.
   * 
   * @param cert
   *          the certificate to remove.
   */
  public static void removeCertificate(X509Certificate cert) {
    if (cert != null) {
      byte[] certDer = null;
      try {
        certDer = cert.getEncoded();
      } catch (CertificateEncodingException e) {
        // this should not happen at all!
        throw new InternalErrorException("Could not DER encode certificate. ");
      }

      String[] aliasArray = makeAlias(cert);

      for (int i = 0; i < aliasArray.length; i++) {
        // The entry is taken out of the table first and put back below only if it still holds
        // certificates. This way no alias is left mapping to an empty vector.
        Vector vect = (Vector) hashtable.remove(aliasArray[i]);
        if (vect != null) {
          // we have certs
          X509Certificate certTemp;
          int certCounter = 0;
          while (certCounter < vect.size()) {
            certTemp = (X509Certificate) vect.elementAt(certCounter);
            try {
              if (CryptoUtils.equalsBlock(certTemp.getEncoded(), certDer)) {
                // The counter is not advanced after a removal because the following elements shift
                // down into this index.
                vect.removeElementAt(certCounter);
                vect.trimToSize();
              } else {
                certCounter++;
              }
            } catch (CertificateEncodingException e) {
              // this should not happen at all!
              throw new InternalErrorException(
                "Could not DER encode certificate. ");
            }
          }
          if (vect.size() > 0) {
            hashtable.put(aliasArray[i], vect);
          }
        } // end if vect not null
      } // end for alias
    }
  }

  /**
   * Returns all certificates stored in this certstore. The aliases will be
   * the ones computed by <code>TrustmanagerUtils.makeCertHash(cert))</code>.
   * 
   * @return all certificates stored in this certstore in an hashtable.
   */
  public static Hashtable getCertificates() {
    // The result is keyed by certificate hash, not by alias, so a certificate stored under several
    // aliases appears once.
    Hashtable temp = new Hashtable();

    for (Enumeration e = hashtable.elements(); e.hasMoreElements();) {
      Vector certVector = (Vector) e.nextElement();
      for (int i = 0; i < certVector.size(); i++) {
        X509Certificate cert = (X509Certificate) certVector.elementAt(i);
        byte[] certHashBytes = TrustmanagerUtils.makeCertHash(cert);
        String alias = TrustmanagerUtils.byteArrayToString(certHashBytes);
        temp.put(alias, cert);
      } // end for i certVector
    } // end for elements

    return temp;
  }

  /**
   * Returns if the store is empty.
   * 
   * @return true if this certstore contains no certificates.
   */
  public static boolean isEmpty() {
    // This counts alias entries, not certificates, and is true only when no alias is stored.
    return hashtable.isEmpty();
  }

  /**
   * Loads the cert store from the ASN.1 coded file. If an exeption occurred
   * when reading the file, the store stays empty.
   * 
   * @exception IOException
   */
  public static void load() throws IOException {
    // The table is replaced before the file is opened. If the file cannot be opened or decoded,
    // the store is left empty rather than keeping its previous contents.
    hashtable = new Hashtable();

    FileInputStream stream = new FileInputStream(new File(TrustEnv.certFile));
    SEQUENCE certStore = null;

    try {
      int length = stream.available();
      byte[] fileArray = new byte[length];

      stream.read(fileArray);

      certStore = (SEQUENCE) iaik.asn1.DerCoder.decode(fileArray);
    } catch (CodingException e) {
      throw new IOException("Unable to decode certificate store. ");
    } finally {
      stream.close();
    }

    // File layout: a SEQUENCE of records, each a SEQUENCE of a UTF8String alias and a SEQUENCE of
    // certificates. The aliases are taken as stored and are not recomputed with makeAlias. store()
    // writes the same layout.
    int size = certStore.countComponents();
    for (int i = 0; i < size; i++) {
      SEQUENCE record = (SEQUENCE) certStore.getComponentAt(i);
      UTF8String alias_ASN1 = (UTF8String) record.getComponentAt(0);
      SEQUENCE certificates_ASN1 = (SEQUENCE) record.getComponentAt(1);

      String alias = (String) alias_ASN1.getValue();
      Vector certVector = new Vector();

      int certSEQUENCESize = certificates_ASN1.countComponents();
      for (int j = 0; j < certSEQUENCESize; j++) {
        X509Certificate cert = new X509Certificate();

        try {
          cert.decode(certificates_ASN1.getComponentAt(j));
        } catch (CodingException e) {
          throw new IOException("Unable to decode certificate store. ");
        }

        certVector.addElement(cert);
      }
      hashtable.put(alias, certVector);
    }
  }

  /**
   * Writes the certificate store to the ASN.1 coded file.
   * 
   * @exception IOException
   */
  public static void store() throws IOException {
    SEQUENCE certStore = new SEQUENCE();
    UTF8String alias_ASN1;
    SEQUENCE certificateSEQUENCE;
    X509Certificate x509cert;
    ASN1Object cert;
    SEQUENCE record;

    Enumeration key_enum = hashtable.keys();
    while (key_enum.hasMoreElements()) {
      String alias = (String) key_enum.nextElement();
      alias_ASN1 = new UTF8String(alias);
      certificateSEQUENCE = new SEQUENCE();

      Vector certVector = (Vector) hashtable.get(alias);

      for (int i = 0; i < certVector.size(); i++) {
        x509cert = (X509Certificate) certVector.elementAt(i);
        cert = x509cert.toASN1Object();

        certificateSEQUENCE.addComponent(cert);
      }
      record = new SEQUENCE();
      record.addComponent(alias_ASN1);
      record.addComponent(certificateSEQUENCE);
      certStore.addComponent(record);
    } // end while hashtable keys

    // The backup name replaces the last character of the file name with '~'. For example,
    // "certs.der" becomes "certs.de~".
    String backupFileName = TrustEnv.certFile;
    backupFileName = backupFileName.substring(0, backupFileName.length() - 1);
    backupFileName += "~";
    File backupFile = new File(backupFileName);
    // The old backup is deleted and the current file renamed to it before the new file is written,
    // so the previous contents survive as the backup.
    backupFile.delete();

    File certFile = new File(TrustEnv.certFile);
    certFile.renameTo(backupFile);

    FileOutputStream outStream = new FileOutputStream(certFile);
    try {
      DerCoder.encodeTo(certStore, outStream);
      outStream.flush();
    } finally {
      outStream.close();
    }
  }
}
