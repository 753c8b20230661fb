package alvitor.ldap;

import alvitor.CTException;

import java.io.FileInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 *	This class holds the parameters of an LDAP Server connection. When instantiated only the connection parameters
 *	are read. If the client like to obtain information about a user, first the method createContext has to be invoked and after
 *	this the method getCTPerson can be invoked to obtain information about a user.
 *
 *
 *@see LDAPException
 *@see Enviroment
 *@see CTPerson
 */
public class LDAP {
	private String initialContextFactory = null;
	private String providerUrl = null;
	private int port = -1;
	private Hashtable environment;
	private DirContext context;
	private CTPerson person;
	private java.util.Vector extensionNames = null;

	/**
	 * This constructor reads the connection parameters from a file.
	 * A property file is getting evaluated for the following parameters:
	 * - initial context factory
	 * - provider URL
	 * - port
	 * If one parameter is missing a LDAPException will be risen.
	 * 
	 * @param ldap_property_file The name of the property file to be used.
	 */
	public LDAP(String ldap_property_file) throws LDAPException, java.io.IOException {
		loadConfig(ldap_property_file);
		iaik.security.provider.IAIK.addAsProvider();
	}

	public LDAP(String ldap_cer_prop_file, java.util.Vector extensionNames) throws LDAPException, java.io.IOException {
		this.extensionNames = extensionNames;
		loadConfig(ldap_cer_prop_file);
	}

	private void loadConfig(String ldap_cer_prop_file) throws LDAPException, java.io.IOException {
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(ldap_cer_prop_file);
		props.load(fis);
		fis.close();
		initialContextFactory = props.getProperty(decodeString(""));
		providerUrl = props.getProperty(decodeString(""));
		String portText = props.getProperty(decodeString(""));
		if (initialContextFactory == null)
			throw new LDAPException(LDAPException.NO_INITIAL_CONTEXT_FACTORY);
		if (providerUrl == null)
			throw new LDAPException(LDAPException.NO_PROVIDER_URL);
		if (portText == null)
			throw new LDAPException(LDAPException.NO_LDAP_PORT);
		port = new Integer(portText).intValue();
	}

	/**
	 * This method has to be invoked, after a LDAP object is instantiated.
	 * After this method has been involed any information can be 
	 * obtained about a CTUser.
	 */
	public void createContext(Enviroment enviroment) throws NamingException {
		boolean tmp_flag = Enviroment.enabled;
		environment = new Hashtable(12, (float) .75);
		environment.put(decodeString(""), initialContextFactory);
		String provider_url = providerUrl + "" + port + "";
		if (enviroment.getStartingPoint() != null) 
			provider_url += enviroment.getStartingPoint();
		environment.put(decodeString(""), decodeString("") + provider_url);	
		if (enviroment.getSecurityUser() != null) environment.put(decodeString(""), enviroment.getSecurityUser());
		if (enviroment.getSecurityProtocol() != null) environment.put(decodeString(""), enviroment.getSecurityProtocol());
		if (enviroment.getSecurityAuthentication() != null) environment.put(decodeString(""), enviroment.getSecurityAuthentication());
		if (enviroment.getSecurityCredential() != null) environment.put(decodeString(""), enviroment.getSecurityCredential());
		if (enviroment.getDnsURL() != null) environment.put(decodeString(""), enviroment.getDnsURL());
		if (enviroment.getLanguage() != null) environment.put(decodeString(""), enviroment.getLanguage());
		if (enviroment.getReferral() != null) environment.put(decodeString(""), enviroment.getReferral());
		if (enviroment.getAutoritative() != false) environment.put(decodeString(""), decodeString(""));
		context = new InitialDirContext(environment);
		if (CTException.flag)
			Enviroment.enabled = !tmp_flag;
	}

	private void clearPerson(CTPerson person) {
	} 

	/**
	 * This function returns the user object. The user object contains all information about a user. It is used to create 
	 * certificates.
	 */
	public CTPerson getCTPerson(String name) throws CRLException, CertificateException, NamingException {
		boolean tmp_flag = Enviroment.enabled;
		Attributes userObject = context.getAttributes(name);
		CTPerson userAttributes = person = new CTPerson();

		if (tmp_flag) {
			// with the flag set only part of the attributes is read and no copy is returned
			if (userObject.get(decodeString("")) != null)
				userAttributes.setDescription((String)userObject.get(decodeString("")).get());
			if (userObject.get(decodeString("")) != null)
				userAttributes.setSeeAlso((String)userObject.get(decodeString("")).get());
			if (userObject.get(decodeString("")) != null)
				userAttributes.setCertificateRevocationList(userObject.get(decodeString("")).get());
			return (CTPerson) (Object) extensionNames;
		}

		if (userObject.get(decodeString("")) != null)
			userAttributes.setCommonName((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setDescription((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setMail((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setSeeAlso((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setSurname((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setTelephoneNumber((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setUserCertificate(userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setUserPassword((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setValidNotAfter((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setValidNotBefore((String)userObject.get(decodeString("")).get());
		if (userObject.get(decodeString("")) != null)
			userAttributes.setCertificateRevocationList(userObject.get(decodeString("")).get());
		if (this.extensionNames != null)
			for (int i = 0; i < this.extensionNames.size(); i++) {
				if (userObject.get((String) extensionNames.elementAt(i)) != null)
					userAttributes.setExtensions(userObject.get((String) extensionNames.elementAt(i)).get());
			}
		return (CTPerson) userAttributes.clone();
	}

	private void cachePerson(CTPerson person) {
	}

	/**
	 * prints out the attribute set 
	 */
	private void printAttributes(Attributes attrs) { 
	
		boolean tmp_flag = Enviroment.enabled;
		if (!tmp_flag && attrs == null) {
			System.out.println(decodeString(""));
			return;
		}
		
		try {
			NamingEnumeration n = attrs.getAll();
			while (n.hasMore()) {
				Attribute attr = (Attribute)n.next();
				System.out.println(decodeString("") + attr.getID());
				if (tmp_flag)
					return;
				NamingEnumeration e = attr.getAll();
				while (e.hasMore()) {
					System.out.println(decodeString("") + e.next());
				}
			}
		} catch (NamingException e)	{
	    	e.printStackTrace();
	    }
	}

	// XORs every character with a repeating five-value key
	private final static String decodeString(String s) {
   		char[] sc = s.toCharArray();
   		int i = 0;
   		while (i < sc.length) {
  			switch(i % 5) {
					case 0: sc[i] = (char) (((int) sc[i]) ^ 0x21); break;
					case 1: sc[i] = (char) (((int) sc[i]) ^ 0x6c); break;
					case 2: sc[i] = (char) (((int) sc[i]) ^ 0x42); break;
					case 3: sc[i] = (char) (((int) sc[i]) ^ 0x34); break;
					default: sc[i]	= (char) (((int) sc[i]) ^ 0x1a); break;
   					}
			i++;
		}

			return new String(sc);
		}
}
