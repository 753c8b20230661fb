/*
 * Wraps a PKCS#11-backed SmartCardReader as a RepositoryReader. Each constructor reads a library
 * name from the properties, opens the reader with it and caches one generated name per slot. Names
 * map to slot indexes by position, so getInstance(String) resolves a name to its index and
 * delegates to getInstance(int), which builds a SmartcardRepository. PKCS11Exception becomes
 * RepositoryException during construction and lookup, but becomes an empty or null result in the
 * info methods.
 */
package alvitor.repository;

import com.ibm.pkcs11.PKCS11Exception;

import alvitor.smartcard.SmartCard;
import alvitor.smartcard.SmartCardReader;

import java.io.IOException;
import java.io.InputStream;

public class SmartcardRepositoryReader implements RepositoryReader {
	private RepositoryProperties properties = null;

	private SmartCardReader smartCardReader = null;

	String[] repositoryNames;

	//Initialize a Smartcard Repository Reader using the given properties
	public SmartcardRepositoryReader(RepositoryProperties properties) throws RepositoryException, IOException {
		this.properties = properties;

		String libName = properties.getProperty(decode(""));
		
		// An absent or empty library name stops construction before any SmartCardReader is
		// created.
		if (libName==null || libName.length() == 0) {
			throw new RepositoryException(decode("")); 
		}

		try {
			this.smartCardReader = new SmartCardReader(libName);
			// Names are loaded eagerly, so getInstance(String) can scan repositoryNames right
			// after construction.
			this.loadRepositoryNames();
		} catch (PKCS11Exception e) {
			throw new RepositoryException(e.getMessage());
		}
	}
	
	//Initialize a Smartcard Repository Reader using an external properties file
	public SmartcardRepositoryReader(InputStream propertiesFileStream) throws RepositoryException, IOException {
		this.properties = new RepositoryProperties();
		this.properties.load(propertiesFileStream);
		
		String libName = this.properties.getProperty(decode(""));
		
		if (libName==null || libName.length() == 0) {
			throw new RepositoryException(decode("")); 
		}

		try {
			this.smartCardReader = new SmartCardReader(libName);
			this.loadRepositoryNames();
		} catch (PKCS11Exception e) {
			throw new RepositoryException(e.getMessage());
		}
		
	}

	public String getInfo() {
		try {
			return this.smartCardReader.getLibraryDescription();
		} catch (PKCS11Exception e) {
			// A library error yields an empty description rather than an exception.
			return "";
		}
	}

	public String[] getAvaiableRepositorys() {
		// The cached array itself is returned, so every caller shares the same instance.
		if(this.repositoryNames!=null) return this.repositoryNames; 
		
		try {
			this.loadRepositoryNames();
			return this.repositoryNames;
		} catch (PKCS11Exception e) {
			// A failed slot query returns null, which differs from the empty array returned when
			// there are zero slots.
			return null;
		}	
	}

	public int getRepositorysNumber() {
		if(this.repositoryNames!=null) return this.repositoryNames.length; 
		
		try {
			this.loadRepositoryNames();
			return this.repositoryNames.length;
		} catch (PKCS11Exception e) {
			return 0;
		}	
	}

	private void loadRepositoryNames() throws PKCS11Exception {
		// Each slot gets one name, a decoded prefix plus its number: three slots give prefix0,
		// prefix1 and prefix2, and index i names slot i.
		final int numRep = this.smartCardReader.getSlots();
		
		this.repositoryNames = new String[numRep];
		
		for (short i=0; i<numRep;i++)
			this.repositoryNames[i]=decode("")+i;
	}

	public Repository getInstance(String repositoryName) throws RepositoryException {
		for (int i=0; i<repositoryNames.length; i++) {
			if (repositoryNames[i].equals(repositoryName))
				return getInstance(i);
		}
		
		// An unknown name returns null rather than throwing.
		return null;
	}

	public Repository getInstance(int index) throws RepositoryException {

		try {
			SmartCard smartCard = this.smartCardReader.getSmartCard(index);
			// The repository receives this reader's own properties object.
			return new SmartcardRepository(this.properties, smartCard);
		} catch (PKCS11Exception e) {
			throw new RepositoryException(e.getMessage());
		}
	}

	public Object getReader() {
		return this.smartCardReader;
	}

	//Restores a string hidden with a repeating five-key XOR
	private static String decode(String encoded) {
		// XOR keeps the length and undoes itself when applied twice; the key cycles by index mod
		// 5, so index 7 uses key 34.
		char[] chars = encoded.toCharArray();
		for (int i=0; i<chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 12;
					break;
				case 1:
					key = 89;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 117;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
