package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.PublicKey;

/** ***************************************************************************************
 * SmartCardObject is the base class for any smart card object.
 */
public class SmartCardObject {
	
	//******************************************************************************************
	// Encoded class version and date strings
	//******************************************************************************************
	private static final String versionClassText = "";
	private static final String dateClassText    = "";

	//******************************************************************************************
	// Fields
	//******************************************************************************************
	private PKCS11Object pkcs11Object = null;

	//******************************************************************************************
	// PKCS11 static cryptograpic object and attribute type tags
	//******************************************************************************************
	//******************************************************************************************
	// Object class tags
	public static final Integer DATA        = PKCS11Object.DATA;
	public static final Integer CERTIFICATE = PKCS11Object.CERTIFICATE;
	public static final Integer PUBLIC_KEY  = PKCS11Object.PUBLIC_KEY;
	public static final Integer PRIVATE_KEY = PKCS11Object.PRIVATE_KEY;
	public static final Integer SECRET_KEY  = PKCS11Object.SECRET_KEY;

	// PKCS11 static cryptograpic algorithm type tags
	public static final Integer CERTIFICATE_X509 = PKCS11Object.X_509;
	public static final Integer RSA              = PKCS11Object.RSA;
	public static final Integer DSA              = PKCS11Object.DSA;
	public static final Integer DH               = PKCS11Object.DH;
	public static final Integer ECDSA            = PKCS11Object.ECDSA;
	public static final Integer MAYFLY           = PKCS11Object.MAYFLY;
	public static final Integer KEA              = PKCS11Object.KEA;
	public static final Integer GENERIC_SECRET   = PKCS11Object.GENERIC_SECRET;
	public static final Integer RC2              = PKCS11Object.RC2;
	public static final Integer RC4              = PKCS11Object.RC4;
	public static final Integer DES              = PKCS11Object.DES;
	public static final Integer DES2             = PKCS11Object.DES2;
	public static final Integer DES3             = PKCS11Object.DES3;
	public static final Integer CAST3            = PKCS11Object.CAST3;
	public static final Integer CAST5            = PKCS11Object.CAST5;
	public static final Integer RC5              = PKCS11Object.RC5;
	public static final Integer IDEA             = PKCS11Object.IDEA;
	public static final Integer SKIPJACK         = PKCS11Object.SKIPJACK;
	public static final Integer BATON            = PKCS11Object.BATON;
	public static final Integer JUNIPER          = PKCS11Object.JUNIPER;
	public static final Integer CDMF             = PKCS11Object.CDMF;

	//******************************************************************************************
	// Methods
	//******************************************************************************************
	/** ***********************************************************************************
	 * Return class version
	 * @return <code>String</code> with version information.
	 */
	public String getVersionClass(){
		return decryptString(versionClassText);
	}
	// getVersionClass

	/** ***********************************************************************************
	 * Return class version date
	 * @return <code>String</code> with version date information.
	 */
  public String getDateClass(){
	  return decryptString(dateClassText);
  }
  // getDateClass

  /** *****************************************************************************************
	 * Construcs a <code>SmartCardObject</code> object.
	 * @param pkcs11Object <code>PKCS11Object</code> object instance.
	 */
	public SmartCardObject (PKCS11Object pkcs11Object){
		this.pkcs11Object = pkcs11Object;
	}
  // SmartCardObject

	/** *****************************************************************************************
	 * Retrieve a <code>PKCS11Object</code> object.
	 * @return <code>PKCS11Object</code> object.
	 */
	public PKCS11Object getPKCS11Object () throws PKCS11Exception{
		return pkcs11Object;
	}
	// getPKCS11Object

	/** *****************************************************************************************
	 * Retrieve a <code>SmartCardObject</code> class type.
	 * @return <code>int</code> containins the classtype of this object.
	 */
	public int getClassType () throws PKCS11Exception{
		return pkcs11Object.getIntAttributeValue(0);
	}
	// getClassType

	/******************************************************************************************
	 * Retrives the Alias if defined.
	 * @return <code>byte[]</code> containing the Alias as a byte array.
	 */
	public byte[] getAlias() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(258);
	}
	// getAlias

	/******************************************************************************************
	 * Retrives the Label if defined.
	 * @return <code>String</code> containing the label.
	 */
	public String getLabel() throws PKCS11Exception{
		return pkcs11Object.getStringAttributeValue(3);
	}
	// getLabel

  /** ************************************************************************************************
	 * Provides access to the RSA coefficient of the private key object.
	 * @return Key factory algorithm parameter.
	 */
	public BigInteger getCoefficient() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(296);
	}
	// getCoef

  /** ************************************************************************************************
	 * Provides access to the RSA exponent Q of the private key object.
	 * @return Key factory algorithm parameter.
	 */
	public BigInteger getExponentQ() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(295);
	}
	// getExponentQ

	/** ***********************************************************************************************
	 * Provides access to the RSA exponent P of the private key object.
	 * @return Key factory algorithm parameter.
	 */
	public BigInteger getExponentP() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(294);
	}
	// getExponentP

	/** *************************************************************************************************
	 * Provides access to the RSA Prime P of the private key object.
	 * @return Key factory algorithm parameter.
	 */
	public BigInteger getPrimeP() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(292);
	}
	// getPrimeP

	/** **************************************************************************************************
	 * Provides access to the RSA prime Q of the private key object.
	 * @return Key factory algorithm parameter.
	 */
	public BigInteger getPrimeQ() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(293);
	}
	// getPrimeQ

	/** ***************************************************************************************************
	 * Provides access to the RSA private exponent of the private key object.
	 * @return Smartcard private exponent.
	 */
	public BigInteger getPrivateExponent() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(291);
	}
	// getPrivateExponent

  /** *******************************************************************************************************
	 * Provides access to the application identification atrribute.
	 * @return <code>String</code> specifying application description.
	 */
	public String getApplication() throws PKCS11Exception{
		return pkcs11Object.getStringAttributeValue(16);
	}
	// getApplication

  /** *******************************************************************************************************
	 * Checks if this is an RSA private key
	 * @return true if this is an RSA private key
	 */
	public boolean isRSAPrivateKey() throws PKCS11Exception{
		Integer classType = new Integer(getClassType());
		Integer keyType = new Integer(getKeyType());

		if (classType.equals(PRIVATE_KEY) && keyType.equals(RSA)){
			return true;
		}else{
			return false;
		}
	}
	// isRSAPrivateKey

 /** *******************************************************************************************************
	 * Provides access to the token flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is on the token, else <code>false</code>.
	 */
	public boolean isToken() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(1);
	}
	// isToken

  /** ******************************************************************************************************
	 * Provides access to the private flag.
	 * @return <code>true</code> if authentication is required when accessing this <code>SmartCardObject</code>, else <code>false</code>.
	 */
	public boolean isPrivate() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(2);
	}
	// isPrivate

  /** *************************************************************************************************************
	 * Provides access to the value of the <code>SmartCardObject</code>.
	 * @return <code>byte[]</code> containing the object value.
	 */
	public byte[] getValue() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(17);
	}
	// getValue

 /** *********************************************************************************************************************
	 * Provides access to the certificate type.
	 * @return <code>CertificateType</code> specifing the certificate type.
	 */
	public int getCertificateType() throws PKCS11Exception{
		return pkcs11Object.getIntAttributeValue(128);
	}
	// getCertificateType

 /** ********************************************************************************************************************
	 * Provides access to the type of the key (RSA, DSA or DH).
	 * @return <code>KeyType</code> with the key type of this <code>SmartCardObject</code> object.
	 */
	public int getKeyType() throws PKCS11Exception{
		return pkcs11Object.getIntAttributeValue(256);
	}
	// getKeyType

	/**********************************************************************************************************************
	 * Provides access to the certificate issuer.
	 * @return <code>byte[]</code> containing the issuer name.
	 */
	public byte[] getIssuer() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(129);
	}
	// getIssuer

	/** **********************************************************************************************************************
	 * Provides access to the serial number of the certificate.
	 * @return <code>byte[]</code> containing the serial number.
	 */
	public byte[] getSerialNumber() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(130);
	}
	// getSerialNumber

	/** ************************************************************************************************************************
	 * Provides access to the subject of the certificate.
	 * @return <code>byte[]</code> containing the subject.
	 */
	public byte[] getSubject() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(257);
	}
	// getSubject

	/** ***************************************************************************************************************************
	 * Provides access to the modifiable flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is modifieable, else <code>false</code>.
	 */
	public boolean isModifiable() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(368);
	}
	// isModifiable

	/**
	 * Not supported; always throws a <code>SmartCardException</code>.
	 * @throws SmartCardException
	 */
	public int getSize() throws SmartCardException, PKCS11Exception{
		throw new SmartCardException(5);
	}
	// getSize

 /** *****************************************************************************************************************************
	 * Queries the extractable key flag from the smart card.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is extractable, else <code>false</code>.
	 */
	public boolean isExtractable() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(354);
	}
	// isExtractable

  /** ********************************************************************************************************************************
	 * Queries the never extractable key flag from the smart card.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is never extractable, else <code>false</code>.
	 */
	public boolean isNeverExtractable() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(356);
	}
	// isNeverExtractable

  /** **********************************************************************************************************************************
	 * Queries the local key flag from the smart card.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is local, else <code>false</code>.
	 */
	public boolean isLocal() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(355);
	}
	// isLocal

 /** *************************************************************************************************************************************
	 * Queries the always sensitive key flag from the smart card.
	 * @return <code>true</code> if this <code>SmartCardObject</code> has always been sensitive, else <code>false</code>.
	 */
	public boolean isAlwaysSensitive() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(357);
	}
	// isAlwaysSensitive

	/** *************************************************************************************************************************************
	 * Queries the sensitive key flag from the smart card.
	 * @return <code>true</code> if this <code>SmartCardObject</code> is sensitive, else <code>false</code>.
	 */
	public boolean isSensitive() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(259);
	}
	// isSensitive

  /** ***************************************************************************************************************************************
	 * Queries the encrypt capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to encrypt, else <code>false</code>.
	 */
	public boolean isEncrypt() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(260);
	}
	// isEncrypt

 /** ***************************************************************************************************************************************
	 * Queries the wrap capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to wrap a key, else <code>false</code>.
	 */
	public boolean isWrap() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(262);
	}
	// isWrap

  /** *****************************************************************************************************************************************
	 * Queries the unwrap capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to unwrap a key, else <code>false</code>.
	 */
	public boolean isUnwrap() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(263);
	}
	// isUnwrap

 /** *******************************************************************************************************************************************
	 * Queries the verify capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to verify a signature, else <code>false</code>.
	 */
	public boolean isVerify() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(266);
	}
	// isVerify

	/** *******************************************************************************************************************************************
	 * Queries the verify recover capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to recover data from a signature, else <code>false</code>.
	 */
	public boolean isVerifyRecover() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(267);
	}
	// isVerifyRecover

  /** ********************************************************************************************************************************************
	 * Queries the derive capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to derive a key from other key, else <code>false</code>.
	 */
	public boolean isDerive() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(268);
	}
	// isDerive

  /** ********************************************************************************************************************************************
	 * Queries the sign capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to sign data , else <code>false</code>.
	 */
	public boolean isSign() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(264);
	}
	// isSign

 /** **********************************************************************************************************************************************
	 * Queries the sign recover capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to recovery the signed data, else <code>false</code>.
	 */
	public boolean isSignRecover() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(265);
	}
	// isSignRecover

	/** **********************************************************************************************************************************************
	 * Queries the decrypt capability flag.
	 * @return <code>true</code> if this <code>SmartCardObject</code> can be used to decrypt data, else <code>false</code>.
	 */
	public boolean isDecrypt() throws PKCS11Exception{
		return pkcs11Object.getBoolAttributeValue(261);
	}
	// isDecrypt

 /** *************************************************************************************************************************************************
	 * Queries the key start date attribute.
	 * @return <code>byte[]</code> containing start date value.
	 */
	public byte[] getStartDate() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(272);
	}
	// getStartDate

  /** *****************************************************************************************************************************************************
	 * Queries the key end date attribute.
	 * @return <code>byte[]</code> containing end date value.
	 */
	public byte[] getEndDate() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(273);
	}
	// getEndDate

  /** *****************************************************************************************************************************************************
	 * Queries the modulus.
	 * @return <code>byte[]</code> containing modulus value.
	 */
	public byte[] getModulus() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(288);
	}
	// getModulus

	/** *****************************************************************************************************************************************************
	 * Queries the modulus.
	 * @return <code>BigInteger</code> containing modulus value.
	 */
	public BigInteger getModulusBigInteger() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(288);
	}
	// getModulus

  /** *******************************************************************************************************************************************************
	 * Queries the modulus bits.
	 * @return <code>int</code> containing the modulud bits.
	 */
	public int getModulusBits() throws PKCS11Exception{
		return pkcs11Object.getIntAttributeValue(289);
	}
	// getModulusBits

  /** *******************************************************************************************************************************************************
	 * Queries the public exponent.
	 * @return <code>byte[]</code> containing the public exponent.
	 */
	public byte[] getPublicExponent() throws PKCS11Exception{
		return pkcs11Object.getByteArrayAttributeValue(290);
	}
	// getPublicExponent

  /** *******************************************************************************************************************************************************
	 * Queries the public exponent.
	 * @return <code>BigInteger</code> containing the public exponent.
	 */
	public BigInteger getPublicExponentBigInteger() throws PKCS11Exception{
		return pkcs11Object.getBigIntegerAttributeValue(290);
	}
	// getPublicExponent

	/** *******************************************************************************************************************************************************
	 * Sets the alias.
	 * @param alias <code>byte[]</code> containing the alias value.
	 */
	public void setAlias(byte[] alias) throws PKCS11Exception{
		int[] intAttributesForSet = new int[]{258};
		Object[] objectsForSet = new Object[]{alias};
		pkcs11Object.setAttributeValues(intAttributesForSet, objectsForSet);
	}
	// setAlias

	/** *******************************************************************************************************************************************************
	 * Sets the label.
	 * @param label <code>String</code> containing the label value.
	 */
	public void setLabel(String label) throws PKCS11Exception{
		int[] intAttributesForSet = new int[]{3};
		Object[] objectsForSet = new Object[]{label};
		pkcs11Object.setAttributeValues(intAttributesForSet, objectsForSet);
	}
	// setLabel

	/** *******************************************************************************************************************************************************
	 * Sets the subject.
	 * @param subject <code>byte[]</code> containing the subject value.
	 */
	public void setSubject(byte[] subject) throws PKCS11Exception{
		int[] intAttributesForSet = new int[]{257};
		Object[] objectsForSet = new Object[]{subject};
		pkcs11Object.setAttributeValues(intAttributesForSet, objectsForSet);
	}
	// setSubject

	/**
	 * Sets several attributes of the underlying PKCS#11 object at once.
	 * @param attributeTypes attribute type tags
	 * @param attribueValues values matching the attribute type tags
	 * @throws PKCS11Exception
	 */
  public void setAttributeValues(int[] attributeTypes, Object[] attribueValues) throws PKCS11Exception{
    pkcs11Object.setAttributeValues(attributeTypes, attribueValues);
  }
  // setAttributeValues

	/** ********************************************************************************************************************************************************
	 * Removes the <code>SmartCardObject</code> fron the token.
	 * @return always 1
	 * @throws PKCS11Exception
	 */
	public int delete() throws PKCS11Exception{
		pkcs11Object.destroy();
		return 1;
	}
	// delete

	/** **********************************************************************************************************************************************************
	 * Converts the <code>SmartCardObject</code> to a <code>byte[]</code>
	 * @return the value of this <code>SmartCardObject</code> as a <code>byte[]</code>
	 */
	public byte[] toByteArray() throws SmartCardException, PKCS11Exception{
		return getValue();
	}
	// toByteArray

	/** *************************************************************************************************************************************************************
	 * Converts CKA_VALUE to an <code>X509Certificate</code> object. A smart card must contain PKCS11Object.CERTIFICATE.
	 * @return <code>X509Certificate</code> representation of this <code>SmartCardObject</code>, or null if the conversion fails.
	 */
  public X509Certificate toX509Certificate() throws PKCS11Exception{
		try {
			return new X509Certificate(this.getValue());
		}
		catch (Exception e){
			// do nothing
		}
		return null;
	}

  public PublicKey toRSAPublicKey () throws PKCS11Exception{
    BigInteger mod = getModulusBigInteger();
    BigInteger pubExp = getPublicExponentBigInteger();
    return (new RSAPublicKey(mod, pubExp));
  }

	public RSAPrivateKey toRSAPrivateKey () throws PKCS11Exception{
		BigInteger modulus = getModulusBigInteger();
		BigInteger privateExponent = getPrivateExponent();
		privateExponent.toByteArray();
		// public exponent read from the card
		BigInteger publicExponent = getPublicExponentBigInteger();

		BigInteger primeP = getPrimeP();
		BigInteger primeQ = getPrimeQ();
		BigInteger exponentP = getExponentP();
		BigInteger exponentQ = getExponentQ();
		BigInteger coefficient = getCoefficient();
		return new RSAPrivateKey(modulus, publicExponent, privateExponent, primeP, primeQ, exponentP, exponentQ, coefficient);
	}

	//******************************************************************************************
	// Decoding of the class version and date strings
	//******************************************************************************************
	/** ***************************************************************************************
	 * Decodes a string by XOR-ing each character with a repeating five-value key.
	 * @param s <code>String</code> to decode
	 */
	private static String decryptString(String s){
		char c[] = s.toCharArray();
		int j = c.length;
		int i = 0;
		while (i < j) {
			int mask = 0;
			switch (i%5){
			  case 1: mask = 11; break;
			  case 0: mask = 68; break;
			  case 3: mask = 56; break;
			  case 2: mask = 96; break;
			  default: mask = 55; break;
			}
			c[i] = (char)(c[i] ^ mask);
			i++;
		}

		return new String(c);
	}
}
// SmartCardObject
