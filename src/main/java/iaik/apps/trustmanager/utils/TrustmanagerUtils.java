package iaik.apps.trustmanager.utils;

import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.certchain.ExtKeyUsageStatus;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.utils.Base64OutputStream;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;
import iaik.utils.PemOutputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.crypto.interfaces.DHPublicKey;

/** This class is a collection of very useful techniques in the PKI environment. It offers static methods which
  * help you to deal with directories, certificates, CRLs, keys, file I/O, etc.
  * @see iaik.pkcs.PKCS7CertList
  * @see iaik.pkcs.pkcs12.PKCS12
  */

public class TrustmanagerUtils {

  private static final boolean DEBUG=false;

  /** File-type ID for a file which neither contains a certificate, nor a certificate chain, nor a CRL, nor PKCS#12 certificate-, or key container.
    * @see #getObjectType
    */
  public static final int NOTDECODEABLE=0;

  /** File-type ID for a file which contains a certificate chain.
    * @see #getObjectType
    * @see iaik.pkcs.PKCS7CertList
    */
  public static final int CERTARRAY=1;

  /** File-type ID for a file which contains a CRL.
    * @see #getObjectType
    * @see iaik.x509.X509CRL
    */
  public static final int CRL=2;

  /** File-type ID for a file which contains a certificate.
    * @see #getObjectType
    * @see iaik.x509.X509Certificate
    */
  public static final int CERT=3;

  /** File-type ID for a file which contains a PKCS#12 certificate or key container.
    * @see #getObjectType
    * @see iaik.pkcs.pkcs12.PKCS12
    */
  public static final int PKCS12=4;

  /**
   * Static state is shared by all callers; getObjectType reports whatever the most recent
   * parseImportFile call stored.
   */
  private static int importFileType=NOTDECODEABLE;
  private static FileInputStream importStream;
  private static X509Certificate imported_Certificate;
  private static X509Certificate imported_CRL;
  private static Object obj;


  /** Format a directory string to make sure that string obeys directory conventions. This means that a directory
    * string will be transformed to a string which ends with a directory-separator char.
    * @param directory the directory string to be formatted, e.g. "matrix/directory"
    * @return the formatted directory string, e.g. "matrix/directory" -> "matrix/directory/"
    */
  public static String adaptDirectoryName(String directory) {
    directory=directory.trim();
    // An empty or all-blank string becomes just the separator.
    if (directory.endsWith(File.separator)==false) directory=directory.concat(File.separator);
    return directory;
  }


  /** Format a URL string to make sure that string obeys URL conventions. This means that a URL string will be transformed
    * to a string which ends with a slash char.
    * @param url the URL string to be formatted, e.g. "http://www.host.example"
    * @return the formatted URL string or null if the string is empty, e.g. "http://www.host.example" -> "http://www.host.example/"
    */
  public static String adaptURLString(String url) {
    url=url.trim();
    // An empty or all-blank string gives null rather than "/".
    if (url.length()<1) return null;
    if (url.endsWith("/")==false) url=url.concat("/");
    return url;
  }



  /** Format a string to extinguish all blanks within the string. All blank chars will be removed.
    * @param string the string to be formatted, e.g. "a string to be formatted")
    * @return the formatted string without any blank chars, e.g. "astringtobeformatted"
    */
  public static String formatString(String string) {
    int pos;
    do {
      // Only the space character is removed; tabs and other whitespace stay.
      pos=string.lastIndexOf(' ');
      if (pos>-1) string=string.substring(0,pos).concat(string.substring(pos+1));
    } while (pos>-1);
    return string;
  }


  /** Delete a password from an char array.
    * @param pw the char array in which the password is stored.
    */
  public static void deletePassword(char[] pw) {
    // Overwrites every char with a space; the array keeps its length.
    for (int i=0; i<pw.length; i++) pw[i]=(char)32;
  }


  public static byte[] makeCertHash(X509Certificate cert) {
    MessageDigest sha=null;
    try {
      // "SHA" from the IAIK provider; without that provider the call ends in an unchecked
      // exception. The digest covers the certificate's full encoding.
      sha=MessageDigest.getInstance("SHA","IAIK");
    } catch (Exception ex) {
      throw new InternalErrorException("Could not instantiate SHA from Provider IAIK. ");
    }
    try{
      sha.update(cert.getEncoded());
    } catch (CertificateEncodingException ex) {
      throw new InternalErrorException("Could not encode certificate: ".concat(String.valueOf(ex.getMessage())));
    }
    return sha.digest();

  }



  /** Arrange the given certificates into a chain, starting from the first certificate of the array.
    * If <code>topdown</code> is true the issuing certificates come first, otherwise the end-entity certificate comes first.
    * Returns null if not all certificates could be linked into the chain.
    */
  public static X509Certificate[] arrangeCertChain(X509Certificate[] certArray, boolean topdown) {
    if (certArray == null || certArray[0] == null)
      return null;
    
    // Vector for temporarily storing new cert chain.
    Vector certChainVector = new Vector();

    // Vector where we store all unsorted certificates of the Array handed over as parameter
    Vector certArrayVector = new Vector();

    // start the chain with the first certificate
    certChainVector.addElement(certArray[0]);

    for (int i=1; i < certArray.length; i++)
      certArrayVector.addElement(certArray[i]);

    // Each flag is set once its direction finds nothing and is never reset. Adding at one end
    // never changes the other end, so a failed direction cannot succeed later. Example: [I, E, R]
    // starts as [I], gains E below, then R above, giving [R, I, E].
    boolean eECertFound  = false;
    boolean rootCACertFound = false;

    // permutate the certificates to correctly find the chain until beginning and end of chain representing certificates were found
    while (certArrayVector.size()>0 && (!rootCACertFound || !eECertFound) ) {
      // boolean that is set true as soon as a certificate could be gripped in this iteration
      boolean certFound=false;

      // search for certs which has the SUBJECT of already referenced well-ordered certificates as ISSUER
      for (int i=0; i<certArrayVector.size() && certFound==false && eECertFound==false ; i++) {
        // Downward step: the tail is the lowest certificate so far, and a candidate fits if its
        // issuer equals the tail's subject and its signature verifies with the tail's key.
        X509Certificate cert1 = (X509Certificate)certChainVector.elementAt(certChainVector.size()-1);
        X509Certificate cert2 = (X509Certificate)certArrayVector.elementAt(i);
        Name subject1=(Name)cert1.getSubjectDN();
        Name issuer2=(Name)cert2.getIssuerDN();

        // A certificate with no subject cannot issue anything, so this pass stops searching
        // downward.
        if (subject1==null)
          break;

        // check if these parts of a chain can now be linked
        if (issuer2.equals(subject1)) {
          try {
            // Any exception from verify, not only a bad signature, just skips this candidate.
            cert2.verify(cert1.getPublicKey());

            certFound=true;

            // Removing at i is safe inside the loop because certFound is now true and the loop
            // stops before the shifted index is read.
            certArrayVector.removeElementAt(i);
            certChainVector.addElement(cert2);
          } catch (Exception ex) {
            // not interested in invalid signed certificates. That is of no and even bad use at all, i.e. ignore them
          }
        }
      }

      // we have NOT found a certificate which could be added to the end of our certificate chain, i.e. we found the END OF CHAIN End-Entity certificate.
      // so stop searching in this direction
      if (certFound==false)
        eECertFound = true;

      // search for the certs which have the ISSUER of our well-ordered certificate array as SUBJECT
      certFound=false;
      // Upward step: a candidate fits above the head if its subject equals the head's issuer and
      // the head's signature verifies with the candidate's key.
      for (int i=0; i<certArrayVector.size() && certFound==false && rootCACertFound==false; i++) {
        X509Certificate cert1 = (X509Certificate)certArrayVector.elementAt(i);
        X509Certificate cert2 = (X509Certificate)certChainVector.elementAt(0);
        Name subject1=(Name)cert1.getSubjectDN();
        Name issuer2=(Name)cert2.getIssuerDN();

        // check if these two parts of a chain can now be linked
        if (issuer2.equals(subject1)) {
          try {
            cert2.verify(cert1.getPublicKey());

            certFound = true;

            certArrayVector.removeElementAt(i);
            // Inserting at index 0 keeps the issuer above the certificate it signed, so the vector
            // always runs from the topmost issuer down to the end-entity certificate.
            certChainVector.insertElementAt(cert1, 0);
          } catch (Exception ex) {
            // not interested in invalid signed certificates. That is of no and even bad use at all, i.e. ignore them
          }
        }
      }

      // we have NOT found a certificate which could be added to the beginning of our certificate chain, i.e. we found the END OF CHAIN certificate.
      // so stop searching in this direction
      if (certFound==false)
        rootCACertFound = true;
    }


    // ok. All certificates seem to be ordered well?
    if (certArrayVector.size()==0) {

      X509Certificate[] result=new X509Certificate[certChainVector.size()];

      for (int i=0; i<result.length; i++) {
        // topdown keeps the stored order, issuer first; otherwise the end-entity certificate comes
        // first, e.g. [R, I, E] becomes [E, I, R].
        if (topdown) result[i]=(X509Certificate)certChainVector.elementAt(i);
        else result[i]=(X509Certificate)certChainVector.elementAt(certChainVector.size()-1-i);
      }

      return result;
    }

    else {
      // Any certificate left over, such as an unrelated one or one whose signature did not verify,
      // makes the whole result null.
      return null;
    }
  }




  /** Verify a cert array which is well-ordered and under the condition that the first element of the array is ensured to be an end-entity cert, 
    * the last element of the array is ensured to be a trust anchor cert, and the cert array elements 
    * between the end-entity and trust-anchor certificates reflect the true path and are also sorted well.
    */
  public static boolean verifyChain(java.security.cert.X509Certificate[] certChain) {
    int n=certChain.length;
    try{
      for (int i=0; i<n; i++) {
        if (i>0) {
          // Only neighbouring certificates are compared: element i must have issued element i-1.
          // With zero or one element nothing is checked and true is returned.
          if (!certChain[i].getSubjectDN().equals(certChain[i-1].getIssuerDN())) {
            return false;
          }
          // Any exception, including a failed signature, yields false below.
          certChain[i-1].verify(certChain[i].getPublicKey());
        }

      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }


  /** Dissolve a LDAP directory URL into its components: LDAP server URL, LDAP server port and suffix string.
    * If no port is given "389" is returned, if no suffix is given an empty string is returned.
    * @param url_complete the string which contains a LDAP URL string ("ldap://[server]:[port]/[suffix])".
    * @return String array: [0]: LDAP server URL, [1]: LDAP server port, [2]: LDAP suffix.
    * @exception iaik.apps.trustmanager.TrustmanagerException - if URL string given in the parameter has invalid syntax. Must be "ldap://[server]:[port]/[suffix])".
    */
  public static String[] parseLDAPURL(String url_complete) throws TrustmanagerException {
    url_complete=url_complete.trim();
    if (!url_complete.startsWith("ldap://")) throw new TrustmanagerException("Directory address invalid. Must begin with <ldap://>. ");

    String[] result;

    int semiColon_Position=url_complete.indexOf(":", 7);
    int slash_Position=url_complete.indexOf("/", 7);

    if (semiColon_Position<0 && slash_Position<0) {
      String url=url_complete;
      String port="389";
      String suffix="";

      result=new String[]{url, port, suffix};
      return result;
    }

    else if (((semiColon_Position>7) && (slash_Position<0))) {
      String url=url_complete.substring(0,semiColon_Position);
      String port=url_complete.substring(semiColon_Position+1,url_complete.length());
      String suffix="";
      result=new String[]{url, port, suffix};
      return result;
    }

    else if (((semiColon_Position<0) && (slash_Position>7))) {
      String url=url_complete.substring(0, slash_Position);
      String port="389";
      String suffix=url_complete.substring(slash_Position+1, url_complete.length());
      result=new String[]{url, port, suffix};
      return result;
    }

    else if (semiColon_Position<slash_Position) {
      String url=url_complete.substring(0, semiColon_Position);
      String port=url_complete.substring(semiColon_Position+1, slash_Position);
      String suffix=url_complete.substring(slash_Position+1, url_complete.length());
      result=new String[]{url, port, suffix};
      return result;
    }

    else {
      throw new TrustmanagerException("Directory address invalid. ");
    }
  }


  /** Obtain the type of the object which was returned by the last call of <code>parseImportFile(File file)</code>.
    * Do not call this function without previously having called <code>parseImportFile(File file)</code>.
    */
  public static int getObjectType() {
    return importFileType;
  }


  /** Read the object contained by the given file. The file extension determines which formats are tried. Valid extensions
    * for certificates are: *.der, *.cer, *.b64, *.pem; for certificate chains: *.p7b, *.p7c; for CRLs: der; for cert- and key-containers: *.pfx, *.p12.
    * If the filename extension is unknown all formats are tried.
    * @param file the file from with the certificate(s), CRL or cert-/key- container will be imported.
    * @see iaik.x509.X509Certificate
    * @see iaik.pkcs.PKCS7CertList
    * @see iaik.pkcs.pkcs12.PKCS12
    * @return the imported certificate array, CRL or PKCS12 object, or null if the file could not be decoded; the type can be obtained by <code>getObjectType()</code>.
    */
  public static Object parseImportFile(File file) {
    // Reset first so that every failing path leaves NOTDECODEABLE for getObjectType.
    importFileType=NOTDECODEABLE;
    imported_CRL=null;
    imported_Certificate=null;
    String fileExtension = null;

    String s=file.getName();
    String fileName=file.getPath();

    // get file extension
    int i=s.lastIndexOf('.');
    // A leading dot (".pem") or a trailing dot gives no extension, and then all formats are tried.
    if (i>0 && i<s.length()-1) {
      fileExtension=s.substring(i+1).toLowerCase();

      if (fileExtension.equals("cer") || fileExtension.equals("b64") || fileExtension.equals("pem") || fileExtension.equals("der"))
        fileExtension="der";
      else if (fileExtension.equals("pfx") || fileExtension.equals("p12"))
        fileExtension="p12";
      else if (fileExtension.equals("p7b") || fileExtension.equals("p7c"))
        fileExtension="p7c";

      else fileExtension=null;
    }
    else {
      fileExtension=null;
    }

    FileInputStream importStream=null;

    try{
      // if we do not have a file extension or we eliminated it above, we try to find its content
      if (fileExtension==null || fileExtension.equals("der")) {
        // Every attempt opens a new stream, because a failed parse may already have consumed part
        // of the previous one.
        importStream=new FileInputStream(new File(fileName));
        // then try to parse the file as a certificate
        try {
          X509Certificate cert=null;
          cert=new X509Certificate(importStream);
          // A single certificate is reported as CERTARRAY inside a one-element array, never as
          // CERT.
          importFileType=CERTARRAY;
          X509Certificate[] certArray=new X509Certificate[1];
          certArray[0]=cert;

          // try to close the input stream.
          importStream.close();
          return certArray; // return the certificate
        } catch (Exception ex) {
          importStream.close();

          importStream=new FileInputStream(new File(fileName));

          // then try to parse the file as a CRL
          try {
            X509CRL crl=null;
            crl=new X509CRL(importStream);
            importFileType=CRL;

            importStream.close();
            return crl; // return the CRL
          } catch (Exception e) {
            importStream.close();
          }
        }
      }


      // The PKCS#7 list is tried for every extension except p12, so a .der file that is neither a
      // certificate nor a CRL still gets this attempt.
      if (fileExtension==null || (fileExtension!=null && !fileExtension.equals("p12"))) {

        importStream=new FileInputStream(new File(fileName));

        // try to parse the file as a cert list
        try {
          PKCS7CertList certList=null;
          certList=new PKCS7CertList(importStream);

          importFileType=CERTARRAY;

          importStream.close();
          return certList.getCertificateList(); // return the certificate chain
        } catch (Exception ex) {
          importStream.close();
        }
        }

        // The PKCS#12 container is tried only for .p12/.pfx or an unknown extension. For an
        // unknown extension the order is certificate, CRL, PKCS#7, then PKCS#12.
        if (fileExtension==null || fileExtension.equals("p12")) {
          importStream=new FileInputStream(new File(fileName));

          // try to parse the file as a cert- and key container
          try {
            PKCS12 p12=null;
            p12=new PKCS12(importStream);

            importFileType=PKCS12;

            importStream.close();
            return p12;
          } catch (PKCSParsingException ex) {
            importStream.close();
          }
        }

      imported_CRL=null;
      imported_Certificate=null;
      importFileType=NOTDECODEABLE;
      return null;
    }



    catch (IOException ex) {
      // Close errors are ignored; the result is still null with type NOTDECODEABLE.
      try {if (importStream!=null) importStream.close();} catch (IOException e) {}
      imported_CRL=null;
      imported_Certificate=null;
      importFileType=NOTDECODEABLE;
      return null;
    }
  }



  /** Returns a description of the public key algorithm of a cert together with its key size in bits.
    */
  public static String getKeyAlgorithm(X509Certificate cert) {

    String keyAlgorithm=null;

    PublicKey pki=cert.getPublicKey();

    if (pki instanceof RSAPublicKey) {
      RSAPublicKey pk=(RSAPublicKey)pki;
      // The length of the binary string equals the bit length for a positive modulus, e.g. a
      // 2048-bit modulus gives "RSA, 2048 bit".
      keyAlgorithm="RSA, ".concat(String.valueOf(pk.getModulus().toString(2).length())).concat(" bit");
    }
    else if (pki instanceof DSAPublicKey) {
      DSAPublicKey pk=(DSAPublicKey)pki;
      keyAlgorithm="DSA, ".concat(String.valueOf(pk.getParams().getP().toString(2).length())).concat(" bit");
    }
    else  if (pki instanceof DHPublicKey) {
      DHPublicKey pk=(DHPublicKey)pki;
      keyAlgorithm="Diffie-Hellman, ".concat(String.valueOf(pk.getParams().getP().bitLength())).concat(" bit");
    }
    else {
      // Any other key type, such as an EC key, ends in an unchecked exception rather than a null
      // description.
      throw new InternalErrorException("Certificate contains unknown public key. ");
    }
    return keyAlgorithm;
  }



  /** This method checks a certificate for being a CA certificate.
    * Either it investigates the certificate's BasicConstraints extension or it checks for
    * the cert being self-signed (i.e. a root CA cert).
    * @param cert the certificate to be checked.
    */
  public static boolean isCA(X509Certificate cert) {
    try{
      BasicConstraints bC=(BasicConstraints)cert.getExtension(BasicConstraints.oid);
      // An InternalErrorException thrown by isRootCA here is caught below and the check runs
      // again, so it reaches the caller from that second call.
      if (bC==null) return isRootCA(cert);
      // A BasicConstraints extension with ca false, or one that cannot be read, does not settle
      // the answer; a self-signed certificate still counts as a CA.
      if (bC.ca()) return true;
    } catch (Exception e) {
      return isRootCA(cert);
    }
    return isRootCA(cert);
  }


  /** This method checks a certificate for being a root CA certificate.
    * If the signature of the certificate can be verified with the public key contained in the certificate itself,
    * the certificate is treated as a root CA certificate.
    * @param cert the certificate to be checked.
    */
  public static boolean isRootCA(X509Certificate cert) {
    try {
      // Checks the signature against the certificate's own public key. Only a SignatureException
      // means "not self-signed"; any other exception is rethrown unchecked.
      cert.verify();
      return true;
    } catch (SignatureException e) {
      return false;
    } catch (Exception e) {
      throw new InternalErrorException("Could not verify certificate's signature: ".concat(String.valueOf(e.getMessage())));
    }
  }


  public static void exportFile(Object obj, File file, int objectType) throws TrustmanagerException  {
    FileOutputStream outputStream=null;
    String s="";
    String fileExtension="";

    s=file.getName();
    s=s.trim();
    
    int i=s.lastIndexOf('.');
    
    if (i>0 && i<s.length()-1) fileExtension=s.substring(i+1).toLowerCase();

    try {
      // The file is created or truncated before objectType is checked, so an unsupported type
      // still leaves the file empty.
      outputStream=new FileOutputStream(file);

      if (objectType==CERT) {

        // A single certificate is wrapped in a one-element PKCS#7 list when the extension asks for
        // it; pem and b64 get text encodings; anything else gets raw DER.
        if (fileExtension.equals("p7b") || fileExtension.equals("p7c")) {
          PKCS7CertList certList=new PKCS7CertList();

          X509Certificate[] certArray= {null};
          certArray[0]=(X509Certificate)obj;
          certList.setCertificateList(certArray);

          certList.writeTo(outputStream);
          outputStream.close();
        }

        else {
          X509Certificate cert=(X509Certificate)obj;

          /////////////////////////////////////////////////
          //WE WANT TO WRITE OUT A PEM CERT
          /////////////////////////////////////////////////

          if (fileExtension.equals("pem")) {
            PemOutputStream pemStream = new PemOutputStream(outputStream, "-----BEGIN PEM-style-B64-encoded X.509 PKI certificate-----", "-----END PEM-style-B64-encoded X.509 PKI certificate-----");
            pemStream.write(cert.getEncoded());
            pemStream.flush();
            pemStream.close();
          }

          /////////////////////////////////////////////////
          //WE WANT TO WRITE OUT PLAIN B64 CERT
          /////////////////////////////////////////////////

          else if (fileExtension.equals("b64")) {
            Base64OutputStream b64Stream=new Base64OutputStream(outputStream);
            b64Stream.write(cert.getEncoded());
            b64Stream.flush();
            b64Stream.close();
          }

          /////////////////////////////////////////////////////
          // for all other cases we simple put DER encoded certificate out
          /////////////////////////////////////////////////////

          else {
            outputStream.write(cert.getEncoded());
            outputStream.flush();
            outputStream.close();
          }
        }
      }

      else if (objectType==CERTARRAY) {
        // A certificate array is always written as PKCS#7, whatever the extension.
        PKCS7CertList certList=new PKCS7CertList();
        X509Certificate[] certArray=(X509Certificate[])obj;

        certList.setCertificateList(certArray);
        certList.writeTo(outputStream);
        outputStream.flush();
        outputStream.close();
      }
      else throw new InternalErrorException();
    }

    catch (CertificateEncodingException ex) {
      throw new TrustmanagerException("Cannot write to file. Unable to encode certificate/certificate chain. ");
    }
    catch (IOException ex) {
      throw new TrustmanagerException("Cannot write to file. Input/Output Error occurd: ".concat(String.valueOf(ex.getMessage())));
    }
    finally {
      try { if (outputStream!=null) outputStream.close(); } catch (IOException ex) {}
    }
  }


  /** This method checks if two certificates specified by <code>cert1, cert2</code> are identical, i.e. have the same
    * subject distinguished name and the same DER encoding.
    * @param cert1 first certificate to be checked.
    * @param cert2 second certificate to be checked.
    */
  public static boolean areEqual(X509Certificate cert1, X509Certificate cert2) {
    // Null on either side counts as not equal, even when both are null.
    if (cert1==null || cert2==null) return false;
    Name subject1=(Name)cert1.getSubjectDN();
    Name subject2=(Name)cert2.getSubjectDN();

    // Comparing subjects first rejects most pairs cheaply; equality needs the full DER encodings
    // to match byte for byte.
    if (subject1.equals(subject2)) {
      byte[] array1=DerCoder.encode(cert1.toASN1Object());
      byte[]  array2=DerCoder.encode(cert2.toASN1Object());
      if (CryptoUtils.equalsBlock(array1, array2)) return true;
      else return false;
    }
    else return false;
  }

  /** This method converts the Date value given in the <code>date</code> parameter into its textual representation.
    * @param date the date which has to be converted.
    */
  public static String dateToText(Date date) {
    // A new formatter per call, as SimpleDateFormat instances are not safe to share between
    // threads. Month names follow the default locale.
    SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss, MMM d, yyyy");
    return formatter.format(date);
  }


  public static String Base16Encode(byte[] array) {
    String result=new String();
    for(int i=0; i<array.length; i++) {
      for(int j=0; j<2; j++) {
        byte value;
        // Masking before the shift discards the sign extension of negative bytes: 0xF3 gives 15
        // then 3, written "F3". Output is upper case, two characters per byte, and an empty array
        // gives "".
        if (j==0) value=(byte)((array[i] & 0xf0) >>> 4);
        else value=(byte)(array[i] & 0xf);
        if (value==0) result=result.concat(String.valueOf('0'));
        else if (value==1) result=result.concat(String.valueOf('1'));
        else if (value==2) result=result.concat(String.valueOf('2'));
        else if (value==3) result=result.concat(String.valueOf('3'));
        else if (value==4) result=result.concat(String.valueOf('4'));
        else if (value==5) result=result.concat(String.valueOf('5'));
        else if (value==6) result=result.concat(String.valueOf('6'));
        else if (value==7) result=result.concat(String.valueOf('7'));
        else if (value==8) result=result.concat(String.valueOf('8'));
        else if (value==9) result=result.concat(String.valueOf('9'));
        else if (value==10) result=result.concat(String.valueOf('A'));
        else if (value==11) result=result.concat(String.valueOf('B'));
        else if (value==12) result=result.concat(String.valueOf('C'));
        else if (value==13) result=result.concat(String.valueOf('D'));
        else if (value==14) result=result.concat(String.valueOf('E'));
        else if (value==15) result=result.concat(String.valueOf('F'));
        else throw new InternalErrorException();
      }
    }
    return result;
  }


  /** This method returns an integer value which represents the content of the ExtKeyUsage certificate extension field.
    * ExtKeyUsage certificate extension values are: "serverAuth" = 2, "clientAuth" = 4, "codeSigning" = 8, "emailProtection" = 16.
    * "timeStamping" = 32. If there is no extKeyUsage component, an integer value of 1 will be returned as result. If a certificate 
    * gives several extKeyUsages the returned value will be a combination of the bitvalues of the each extKeyUsage value, e.g., imagine 
    * a certificate for all three purposes of serverAuth, clientAuth, and codeSigning to be valid. The result integer value will be: 
    * 4 + 2 + 8 = 14.
    * @param cert the certificate.
    * @return int bit-representation of valid purposes for this cert.
    */
  public static int getExtKeyUsage(X509Certificate cert) {
    ExtendedKeyUsage eKU_temp;
    ObjectID[] eKU=null;

    try {
      eKU_temp = (ExtendedKeyUsage)cert.getExtension(ExtendedKeyUsage.oid);
      if (eKU_temp!=null) eKU=eKU_temp.getKeyPurposeIDs();
    } catch (X509ExtensionInitException ex) {}

    // 1 is not one of the purpose bits, so "no restriction" stays distinguishable. An extension
    // listing only other purposes gives 0, and a purpose listed twice is added twice, e.g.
    // clientAuth twice gives 8.
    if (eKU==null) return ExtKeyUsageStatus.EXTENSION_MISSING; // case of all services possible !!!
    else {
      int result=0;
      for (int i=0; i < eKU.length; i++) {
        if (eKU[i].equals(ExtendedKeyUsage.clientAuth)) result += ExtKeyUsageStatus.TLS_WEB_CLIENT_AUTHENTICATION;
        else if (eKU[i].equals(ExtendedKeyUsage.serverAuth)) result += ExtKeyUsageStatus.TLS_WEB_SERVER_AUTHENTICATION;
        else if (eKU[i].equals(ExtendedKeyUsage.codeSigning)) result += ExtKeyUsageStatus.CODE_SIGNING;
        else if (eKU[i].equals(ExtendedKeyUsage.emailProtection)) result += ExtKeyUsageStatus.EMAIL_PROTECTION;
        else if (eKU[i].equals(ExtendedKeyUsage.timeStamping)) result += ExtKeyUsageStatus.TIME_STAMPING;
      }
      return result;
    }
  }



  /** This method returns a String value which represents a short description for that certificate. It checks several
    * distinguished name attributes of the certificate to find an appropriate descriptive name.
    */
  public static String getCertificateName(X509Certificate cert) {
    String result=null;

    // Falls back from CN to OU to O, then to fixed text, and only the first value of the chosen
    // attribute is used.
    String[] cn=X500Utils.getCommonName(cert);

    if (cn==null || cn.length==0) {
      cn=X500Utils.getOrganizationalUnit(cert);

      if (cn==null || cn.length==0) {
        cn=X500Utils.getOrganization(cert);

        if(cn==null || cn.length==0) {
          cn=new String[]{"THIS CERT DOES NOT CONTAIN ANY CN, OU, NOR O DISTINGUISHED NAME ATTRIBUTES!!! "};
        }
      }
    }

    String[] email=X500Utils.getEMail(cert);
    String[] url=X500Utils.getURL(cert);

    // Every e-mail value and then every URL value is appended with ", ", e.g. "cn, e1, u1".
    if (email!=null) for (int i=0; i <email.length; i++)
      cn[0]=String.valueOf(cn[0]).concat(String.valueOf(", ").concat(String.valueOf(email[i])));

    if (url!=null) for (int i=0; i <url.length; i++)
      cn[0]=String.valueOf(cn[0]).concat(String.valueOf(", ").concat(String.valueOf(url[i])));

    return cn[0];
  }

  public static String byteArrayToString(byte[] array) {
    char[] result=new char[array.length];
    for(int i=0; i < array.length; i++) {
      result[i]=(char)array[i];
    }
    return new String(result);
  }
}
