package alvitor.ldap;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * CTPerson class
 * 
 * A CTPerson object is used as a Data Transfer Object. It holds onto the properties of a User ( Person ) entry in the LDAP Server.
 *
 */
 
public class CTPerson implements Cloneable{
  /* attributes and values of the person entry */
  private String                 commonName                = null;
  private String                 description               = null;
  private String                 seeAlso                   = null;
  private String                 telephoneNumber           = null;
  private String                 userPassword              = null;
  private X509Certificate        userCertificate           = null;
  private String                 surname                   = null;
  private String                 validNotBefore            = null;
  private String                 validNotAfter             = null;
  private String                 mail                      = null;
  private X509CRL                certificateRevocationList = null;
  private Vector                 extensions                = null;

  /**
   * Method setCommonName
   *  
   * @param _commonName String 
   * 
   */
   
  public void setCommonName(String _commonName) {
    commonName = _commonName;
  }

  /**
   * Method setDescription
   *  
   * @param _description String 
   * 
   */
   
  public void setDescription(String _description) {
    description = _description;
  }

  /**
   * Method setSeeAlso
   *  
   * @param _seeAlso String 
   * 
   */
  public void setSeeAlso(String _seeAlso) {
    seeAlso = _seeAlso;
  }

  /**
   * Method setTelephoneNumber
   *  
   * @param _telephoneNumber String 
   * 
   */
   
  public void setTelephoneNumber(String _telephoneNumber) {
    telephoneNumber = _telephoneNumber ;
  }

  /**
   * Method setUserPassword
   *  
   * @param _userPassword String 
   * 
   */
   
  public void setUserPassword(String _userPassword) {
    userPassword = _userPassword;
  }

  /**
   * Method setUserCertificate
   *  
   * @param _userCertificate Object 
   * 
   */
   
  public void setUserCertificate(Object _userCertificate)
     throws CertificateException {
    userCertificate = new X509Certificate((byte[])_userCertificate);
  }

  /**
   * Method setSurname
   *  
   * @param _surname String 
   * 
   */
   
  public void setSurname(String _surname) {
    surname = _surname;
  }

  /**
   * Method setValidNotAfter
   *  
   * @param _validNotAfter String 
   * 
   */
   
  public void setValidNotAfter(String _validNotAfter) {
    validNotAfter=_validNotAfter;
  }
  /**
   * Method setValidNotBefore
   *  
   * @param _validNotBefore String 
   * 
   */

  public void setValidNotBefore(String _validNotBefore) {
    validNotBefore = _validNotBefore;
  }
  /**
   * Method setMail
   *  
   * @param _mail String 
   * 
   */

  public void setMail(String _mail) {
    mail= _mail;
  }

  /**
   * Method setCertificateRevocationList
   *  
   * @param _certificateRevocationList Object 
   * 
   */

  public void setCertificateRevocationList(Object _certificateRevocationList)
     throws CRLException {
    certificateRevocationList = new X509CRL((byte[]) _certificateRevocationList);
  }

  /**
   * Method setExtensions
   *  
   * @param _extension Object 
   * 
   */
   
  public void setExtensions(Object _extension) {
     if ( extensions == null ) {
      extensions = new Vector();
    }
    extensions.addElement(_extension);
  }

  /**
   * Method getCommonName
   *  
   * @return commonName String
   * 
   */
  public String getCommonName() {
    return commonName;
  }

  /**
   * Method getDescription
   *  
   * @return description String
   * 
   */
  
  public String getDescription() {
    return description;
  }
  
  /**
   * Method getSeeAlso
   *  
   * @return seeAlso String
   * 
   */
  public String getSeeAlso() {
    return seeAlso;
  }
  
  /**
   * Method getTelephoneNumber
   *  
   * @return telephoneNumber
   * 
   */

  public String getTelephoneNumber() {
    return telephoneNumber;
  }

  /**
   * Method getUserPassword
   *  
   * @return userPassword
   * 
   */

  public String getUserPassword() {
    return userPassword;
  }

  /**
   * Method getUserCertificate
   *  
   * @return userCertificate
   * 
   */

  public X509Certificate getUserCertificate() {
    return userCertificate;
  }

  /**
   * Method getSurname
   *  
   * @return surname
   * 
   */

  public String getSurname() {
    return surname;
  }

  /**
   * Method getValidNotAfter
   *  
   * @return validNotAfter
   * 
   */

  public String getValidNotAfter() {
    return validNotAfter;
  }

  /**
   * Method getValidNotBefore
   *  
   * @return validNotBefore
   * 
   */

  public String getValidNotBefore() {
    return validNotBefore;
  }
  /**
   * Method getMail
   *  
   * @return mail
   * 
   */

  public String getMail() {
    return mail;
  }

  /**
   * Method getCertificateRevocationList
   *  
   * @return certificateRevocationList
   * 
   */

  public X509CRL getCertificateRevocationList() {
    return certificateRevocationList;
  }

  /**
   * Method getExtensions
   *  
   * @return extensions
   * 
   */

  public Vector getExtensions() {
    return extensions;
  }

  /**
   * Method clone
   *  
   * @return obj Object
   * 
   */

  public Object clone() {
     Object obj = null;
     try {
       obj = super.clone();
       if (extensions != null)
         ((CTPerson) obj).extensions = (Vector) extensions.clone();
     } catch (CloneNotSupportedException e) {
       System.out.println(decode(""));
     }
     return obj;
   }
   
  private static String decode(String s) {
		// XOR each char with a rotating five-value key
		char[] c= s.toCharArray();
		int len= c.length;
		
		for (int i=0; i< len; i++) {
			int d;
			
			switch (i%5 ) {
				case 0: d= '}'; break;
				case 1: d= 'X'; break;
				case 2: d= 0x0f; break;
				case 3: d= 0x7f; break;
				default: d= 0x33;
			}
			
			c[i]= (char)(c[i] ^ d);
		}
		
		s= new String(c);
		return s;
 	}
}
