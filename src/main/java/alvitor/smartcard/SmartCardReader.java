package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.nat.NativePKCS11;

/** ***************************************************************************************
 * SmartCardReader represents a smart card reader with or without a card present.
 */
public class SmartCardReader {

	//******************************************************************************************
	// Encoded class version and date strings
	//******************************************************************************************
	private static final String versionClassText = "";
	private static final String dateClassText    = "";

	//******************************************************************************************
	// Fields
	//******************************************************************************************
	private String libraryPath = null;

	// PKCS#11 interface
	private PKCS11 pkcs11;

	PKCS11Slot[] slots;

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


	/** *****************************************************************************************
	 * Initializes a <code>SmartCardReader</code> object.
	 * @param libraryPath is the path to the PKCS#11 cryptographic provider library.
	 */
	public SmartCardReader(String libraryPath) throws PKCS11Exception{
		this.libraryPath = libraryPath;
		pkcs11=new NativePKCS11(this.libraryPath);
		slots = loadSlots();
	}
	// SmartCardReader

  /** *****************************************************************************************
	 * Retrieves the library description from the PKCS#11 library information.
	 * @return <code>String</code> with the library description.
	 */
	public String getLibraryDescription() throws PKCS11Exception{
		return pkcs11.getInfo().libraryDescription().toString();
	}
	// getLibraryDescription

  /** *****************************************************************************************
	 * Returns the supported cryptoki version.
	 * @return SmartCardVersion
	 */
	public SmartCardVersion getCryptokiVersion() throws PKCS11Exception{
		return new SmartCardVersion(pkcs11.getInfo().cryptokiVersion());
	}
	// getCryptokiVersion

  /** *****************************************************************************************
	 * Returns the library version.
	 * @return <code>SmartCardVersion</code> containing the version information.
	 */
	public SmartCardVersion getLibraryVersion() throws PKCS11Exception{
		return new SmartCardVersion(pkcs11.getInfo().libraryVersion());
	}
	// getLibraryVersion

  /** *****************************************************************************************
	 * Returns the library manufactures identifier.
	 * @return <code>string</code> identifying the manufactures identifier.
	 */
	public String getCryptokiManufacturer() throws PKCS11Exception{
		return pkcs11.getInfo().manufacturerID().toString();
	}
	// getCryptokiManufacturerID

	/** *****************************************************************************************
	 * Get number of slots in cryptoki.
	 * @return Number of slots for this card.
	 */
	public int getSlots () throws PKCS11Exception
	{
	  return pkcs11.getSlotList(false).length;
	}
	// getSlots

  /** *****************************************************************************************
	 * Get number of slots with smart cards present.
	 * @return Number of smart cards.
	 */
	public int getCards () throws PKCS11Exception{
		return pkcs11.getSlotList(true).length;
	}
  // getCards
  
	/** *****************************************************************************************
	 * Load the list of all slots.
	 * @return array of slots.
	 */
	private PKCS11Slot[] loadSlots () throws PKCS11Exception{
	  return pkcs11.getSlotList(false);
	}
	// loadSlots

  /** *****************************************************************************************
	 * Load the list of slots with a card present.
	 * @return array of slots.
	 */
	private PKCS11Slot[] getCardSlots () throws PKCS11Exception{
	  return pkcs11.getSlotList(true);
	}
	// getCardSlots

  /** *****************************************************************************************
	 * Get a SmartCard instance representing the card contained in the given slot.
	 * @return The <code>SmartCard</code> for the slot. 
	 */
	public SmartCard getSmartCard (int slotNumber) throws PKCS11Exception{
    return (new SmartCard(slots[slotNumber], slotNumber));
	}
	// getSmartCard

  /** *****************************************************************************************
	 * Returns a string describing the slot.
   * @return a string describing the slot.
   */
  public String getSlotDescription (int slotNumber) throws PKCS11Exception{
    return slots[slotNumber].getInfo().description();
  }
  //getSlotDescription

  /** *****************************************************************************************
	 * Returns a string describing the manufacturer of the slot.
   * @return a string describing the manufacturer of the slot.
   */
  public String getSlotManufacturer (int slotNumber) throws PKCS11Exception{
    return slots[slotNumber].getInfo().manufacturer();
  }
  // getSlotManufacturer

	 /** *****************************************************************************************
	 * Returns this slot's firmware version.
	 * @return SmartCardVersion
	 */
  public SmartCardVersion getSlotFirmwareVersion (int slotNumber) throws PKCS11Exception{
    return new SmartCardVersion(slots[slotNumber].getInfo().firmwareVersion());
  }
  // getSlotFirmwareVersion

  /** *****************************************************************************************
	 * Returns this slot's hardware version.
	 * @return SmartCardVersion
	 */
  public SmartCardVersion getSlotHardwareVersion (int slotNumber) throws PKCS11Exception{
    return new SmartCardVersion(slots[slotNumber].getInfo().hardwareVersion());
  }
  // getSlotHardwareVersion

  /** *****************************************************************************************
	 * Returns information (concatenated strings) describing the slot for debugging purposes.
	 * @return <code>String</code> with the slot information.
	 */
  public String getSlotInfo (int slotNumber) throws PKCS11Exception{
    return slots[slotNumber].getInfo().toString();
  }
  // getSlotInfo
  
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
			  case 1: mask = 55; break;
			  case 0: mask = 57; break;
			  case 3: mask = 93; break;
			  case 2: mask = 90; break;
			  default: mask = 39; break;
			}
			c[i] = (char)(c[i] ^ mask);
			i++;
		}

		return new String(c);
	}

}
// SmartCardReader
