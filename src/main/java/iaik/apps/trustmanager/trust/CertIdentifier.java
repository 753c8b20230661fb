package iaik.apps.trustmanager.trust;

import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;

/**
 * <code>CertIdentifier</code> is a class which represents a certificate unambiguously. The certificate is represented through
 * the certificate hash, the serial number, the issuer DN and it's subject DN. Optionally the
 * <code>CertIdentifier</code> contains also the subject alternative name.
 * 
 * <p>
 * 
 * The class can be encoded and decoded into and from an ASN.1 structure of the following form:
 * 
 * <p>
 *
 * <code>
 * <pre>
 * CertIdentifier ::= SEQUENCE {
 *   certHash OCTET STRING,
 *   serialNumber INTEGER,
 *   issuer Name,
 *   subject [0] Name OPTIONAL,
 *   subjectAltName [1] GeneralNames OPTIONAL }
 * </pre>
 * </code>
 */

public final class CertIdentifier
  implements ASN1Type
{
  
  // fields
  
  protected boolean initialized = false;
  
  /**
   * These fields are meaningful only while initialized is true, and every getter checks that flag.
   * subject and subjectAltName may be null.
   */
  protected byte[] certHash = null;
  
  protected BigInteger serialNumber = null;
  
  protected Name issuer = null;
  
  protected Name subject = null;
  
  protected GeneralNames subjectAltName = null;
  
  
  /**
   * Constructor.
   *
   */
  public CertIdentifier () {
    
  }
  
  
  /**
   * Constructor. The certificate identifier will be generated issuing an X509Certificate.
   *
   * @param cert a certificate
   */
  public CertIdentifier (X509Certificate cert) {
    // extract the cert hash
    certHash = TrustmanagerUtils.makeCertHash(cert);
    
    // extract the serial number
    serialNumber = cert.getSerialNumber();
    
    // extract the issuer DN
    issuer = (Name) cert.getIssuerDN();
    
    // extract the subject DN
    subject = (Name) cert.getSubjectDN();
    
    // extract subject alternative name
    // If the extension fails to initialise, subjectAltName stays null and the identifier is still
    // marked initialized.
    try {
      SubjectAltName sAN = (SubjectAltName) cert.getExtension(SubjectAltName.oid);
      if (sAN != null)
        subjectAltName = (GeneralNames) sAN.getGeneralNames();
      else
        subjectAltName = null;
    }
    catch (X509ExtensionInitException e) {
      
    }
    
    // everything done.
    initialized = true;
  }
  
  
  /**
   * Returns the certificate hash which is assigned to the certificate which was originaly used.
   *
   * @exception InternalErrorException will be thrown if the object is not initialized yet.
   */
  public byte[] getCertHash () {
    // Returns the field itself, so changing the array changes this identifier.
    if (initialized)
      return certHash;
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }
  
  
  /**
   * Returns the serial number which is assigned to the certificate which was originaly used.
   *
   * @exception InternalErrorException will be thrown if the object is not initialized yet.
   */
  public BigInteger getSerialNumber () {
    if (initialized)
      return serialNumber;
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }
  
  
  /**
   * Returns the issuer DN of the certificate which was originaly used.
   *
   * @exception InternalErrorException will be thrown if the object is not initialized yet.
   */
  public Name getIssuer () {
    if (initialized)
      return issuer;
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }
  
  
  /**
   * Returns the subject DN of the certificate which was originaly used. 
   * <code>null</code> may be returned if no subject DN is present.
   *
   * @exception InternalErrorException will be thrown if the object is not initialized yet.
   */
  public Name getSubject () {
    if (initialized)
      return subject;
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }

  
  /**
   * Returns the subject alternative name of the certificate which was originaly used. 
   * <code>null</code> may be returned if no subject alternative name is present.
   *
   * @exception InternalErrorException will be thrown if the object is not initialized yet.
   */
  public GeneralNames getSubjectAltName () {
    if (initialized)
      return subjectAltName;
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }
    
 
  
  /**
   * Returns true, if the object is already initialized and false if not.
   */
  public boolean isInitialized () {
    return initialized;
  }
  
  
  /**
   * Decode a given ASN.1 structure into an <code>CertIdentifier</code> object.
   *
   * @param obj ASN.1 structure to be decoded.
   *
   * @exception CodingException if any error occurs while decoding.
   */
  public void decode (ASN1Object obj)
    throws CodingException
  {
    try { 
      // The flag is cleared first so that a failed decode leaves the object unusable. Fields
      // already assigned before the failure keep their new values.
      initialized = false;
      subject = null;
      subjectAltName = null;
      
      // extract the cert hash
      OCTET_STRING certHash_ASN1 = (OCTET_STRING) obj.getComponentAt(0);
      certHash = (byte[]) certHash_ASN1.getValue();
      
      // extract the serial number
      INTEGER serialNumber_ASN1 = (INTEGER) obj.getComponentAt(1);
      serialNumber = (BigInteger) serialNumber_ASN1.getValue();
      
      // extract the issuer DN
      ASN1Object issuer_ASN1 = obj.getComponentAt(2);
      issuer = new Name ();
      issuer.decode(issuer_ASN1);
      
      // extract the subject --> CON_SPEC[0,(Name),..] or CON_SPEC[1,(GeneralNames),..]
      CON_SPEC name1_ASN1 = (CON_SPEC) obj.getComponentAt(3);
      // what type of name is included first?
      if (name1_ASN1.getAsnType().getTag() == 0) {
        // subject is included first
        subject = new Name(name1_ASN1.getComponentAt(0));
      }
      else {
        // subjectAltName is included first
        subjectAltName = new GeneralNames(name1_ASN1.getComponentAt(0));
      }
      
      // does the second name type exist?
      if (obj.countComponents() > 4) {
        // yes
        CON_SPEC name2_ASN1 = (CON_SPEC) obj.getComponentAt(4);
        // A second tagged component is taken as subjectAltName without checking its tag. This
        // matches toASN1Object, which always writes [0] before [1].
        subjectAltName = new GeneralNames(name2_ASN1.getComponentAt(0));
      }
    }
    catch (Exception e) {
      // Every failure, including a ClassCastException from an unexpected component type, is
      // reported as this one CodingException, and the cause is not kept.
      throw new CodingException("Not an ASN.1 encoded CertIdentifier object. ");
    }
      
    // everything done
    initialized = true;
  }
  
  
  /**
   * Encodes the current object into a ASN.1 structure.
   *
   * @return the ASN.1 encoded object.
   */
  public ASN1Object toASN1Object () {
    // Components must follow the positional order that decode reads: hash, serial, issuer, then
    // [0] subject, then [1] subjectAltName.
    if (initialized) {
      // create the sequence
      SEQUENCE certID = new SEQUENCE ();
      
      // add the certificate hash
      OCTET_STRING certHash_ASN1 = new OCTET_STRING (certHash);
      certID.addComponent(certHash_ASN1);
      
      // add the serial number
      INTEGER serialNumber_ASN1 = new INTEGER (serialNumber);
      certID.addComponent(serialNumber_ASN1);
      
      // add the issuer name
      certID.addComponent(issuer.toASN1Object());
      
      // add the subject name
      if (subject != null) {
        // Tagged explicitly (last argument false), so decode unwraps the Name again with
        // getComponentAt(0).
        CON_SPEC subject_CON = new CON_SPEC (0, subject.toASN1Object(), false);
        certID.addComponent(subject_CON);
      }
      
      // add the subjectAltName name
      if (subjectAltName != null) {
        ASN1Object subjectAltName_ASN1 = null;
        try {
          subjectAltName_ASN1 = subjectAltName.toASN1Object ();
        }
        catch (CodingException e) {
          // Rethrown unchecked because toASN1Object declares no checked exception.
          throw new InternalErrorException(e.getMessage());
        }
        CON_SPEC subjectAltName_CON = new CON_SPEC (1, subjectAltName_ASN1, false);
        certID.addComponent(subjectAltName_CON);
      }
      
      return certID;
    }
    else
      throw new InternalErrorException("CertIdentifier not initialized yet. ");
  }
  
}
