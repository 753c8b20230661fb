package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Exception;

public class SmartCardVersion
{
	//******************************************************************************************
	// Encoded class version and date strings
	//******************************************************************************************
	private static final String versionClassText = "";
	private static final String dateClassText    = "";

	//******************************************************************************************
	// Fields
	//******************************************************************************************
	private int value;

  //******************************************************************************************
	// Methods
	//******************************************************************************************
	/** ***********************************************************************************
	 * Return class version
	 * @return <code>String</code> with version information.
	 */
	public String getClassVersion(){
		return decryptString(versionClassText);
	}
	// getClassVersion

  /** ***********************************************************************************
	 * Return class version date
	 * @return <code>String</code> with version date information.
	 */
  public String getClassDate(){
	  return decryptString(dateClassText);
  }
  // getClassDate

  public SmartCardVersion(int version) throws PKCS11Exception
	{
		value = version;
	}

	// High byte of the version value, a separator, then the low byte
	public String toString()
	{
		return (value>>8) + "" + (value & 0xFF);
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
			  case 1: mask = 66; break;
			  case 0: mask = 116; break;
			  case 3: mask = 5; break;
			  case 2: mask = 92; break;
			  default: mask = 55; break;
			}
			c[i] = (char)(c[i] ^ mask);
			i++;
		}

		return new String(c);
	}
}
