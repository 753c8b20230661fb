package alvitor.ldap;

/**
 * This class covers all exceptions which are risen during the invokations
 * of the methods.
 *
 * @see CTException
 * @see CRLException
 * @see CertificateException
 */
public class LDAPException extends Exception {
	/**
	 * If the ldap property file contains no initial context factory
	 * this error will be risen.
	 */
	public static final int NO_INITIAL_CONTEXT_FACTORY = 0;
	/**
	 * If the ldap property file contains no provider URL
	 * this error will be risen.
	 */
	public static final int NO_PROVIDER_URL = 1;
	/**
	 * If the ldap property file contains no port
	 * this error will be risen.
	 */
	public static final int NO_LDAP_PORT = 2;

	private int errorNumber; 
	private String[] messages =	{decodeString(""), decodeString(""), decodeString("")};
	private static boolean initialized = true;	

	LDAPException(int errorNumber) {
		this.errorNumber = errorNumber;
		if(initialized) initialized = false;
	}

	public String getMessage() {
				if (errorNumber > messages.length)
					return decodeString("") + errorNumber;
				else if (messages[errorNumber] == null)
						return decodeString("") + errorNumber;
				     else
				     	return messages[errorNumber];
	}
        public int getErrorNumber(){
                 return errorNumber;
        }

	// XORs every character with a repeating five-value key
	private final static String decodeString(String s) {
   		 char[] sc = s.toCharArray();
   		 int i = 0;
   		 while (i < sc.length) {
   			   switch(i % 5) {
   			   		case 0: sc[i] = (char) (((int) sc[i]) ^ 0x5); break;
   			   		case 1: sc[i] = (char) (((int) sc[i]) ^ 0x45); break;
   			   		case 2: sc[i] = (char) (((int) sc[i]) ^ 0xf); break;
   			   		case 3: sc[i] = (char) (((int) sc[i]) ^ 0x1c); break;
   			        default: sc[i] = (char) (((int) sc[i]) ^ 0x3e); break;
   			          }
   			   i++;
   		   }
   		   return new String(sc);
   		 }
}
