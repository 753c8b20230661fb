package alvitor.smartcard;

import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Slot;

import alvitor.CTException;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
	Represent a smart card device.  Is a general high level access to 
	<code>PKCS11Session</code> class.
*/
public class SmartCard {

	private final static String emptyPrefix = "", emptySuffix = "";

	private com.ibm.pkcs11.PKCS11Session session;
	private com.ibm.pkcs11.PKCS11Slot slot;
	private int slotNumber;

	/**
		Provides access to the token of the smartcard read-only public 
		access.
	*/
	static public final int RO_PUBLIC_SESSION	=  0;
	/**
		Provides access to the token of the smartcard read-only user 
		access.
	*/
	static public final int RO_USER_FUNCTIONS	=  1;
	/**
		Provides access to the token of the smartcard 
		read/write public access.
	*/
	static public final int RW_PUBLIC_SESSION	=  2;
	/**
		Provides access to the token of the smartcard read/write user
		access.
	*/
	static public final int RW_USER_FUNCTIONS	=  3;
	/**
		Provides access to the token of the smartcard read/write SO
		access.
	*/
	static public final int RW_SO_FUNCTIONS	=  4;

	/**
		Establish an exclusive session with the smartcard.
	*/
	static public final int EXCLUSIVE_SESSION	=  1;
	/**
		Establish a read/write session with the smartcard.
	*/
	static public final int RW_SESSION	=  2;


	/**
	 * Define the SmartCard object associated with the PKCS#11 slot 
	 * specified by the given index.
	 *
	 * @param slot	the slot to be used.
	 * @param index	the slot identifier.
	 * @see PKCS11Slot
	 */
	public SmartCard(
		com.ibm.pkcs11.PKCS11Slot slot,
		int index)
	{
		this.slot = slot;
		this.slotNumber = index;
		this.session = null;
	}

	/**
	 * Check if the smartcard is present in the slot associated with
	 * the objec.
	 *
	 * @return <code>true</code> if the card is present, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the presence of the card cannot be checked in the associated
	 *	slot.
	 * @see PKCS11Slot
	 */
	public boolean isPresent()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getInfo().tokenPresent();
	}

	/**
	 * Check if the smartcard is opened in the slot associated with
	 * the object.
	 *
	 * @return <code>true</code> if the card is opened, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the state of the session cannot be checked.
	 * @see PKCS11Slot
	 */
	public boolean isOpened()
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		// No session means that the smartcard is not opened
		if (session == null)
			return false;
		else {
			int state;

			state = session.getInfo().state();
			if ((session != null) &&
			    ((state >= RO_PUBLIC_SESSION) &&
			     (state <= RW_SO_FUNCTIONS)))
				return true;
		}
		return false;
	}

	/**
	 * Check if a login operation has been performed to give a user 
	 * access to some private data of the smartcard.
	 *
	 * @return <code>true</code> if a user logged on, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the state of the session cannot be checked.
	 * @see PKCS11Slot
	 */
	public boolean isLogined()
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		int state;

		if (session == null)
			return false;
		state = session.getInfo().state();
		if (isOpened() && ((state == RO_USER_FUNCTIONS) ||
				   (state == RW_USER_FUNCTIONS) ||
				   (state == RW_SO_FUNCTIONS)))
			return true;
		return false;
	}
	/**
	 * Returns the current state of the session with the smartcard.
	 *
	 * @return the identifier of the smartcard state.
	 * @exception SmartCardException
	 * 	if no session has been opened yet.
	 * @exception PKCS11Exception	 
	 * 	if the state of the session cannot be retrieved.
	 * @see <code>RO_PUBLIC_SESSION, RO_USER_FUNCTIONS, RW_PUBLIC_SESSION, RW_USER_FUNCTIONS, RW_SO_FUNCTIONS</code>
	 * @see SmartCard
	 */
	public int getState()
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		if (isOpened())
			return session.getInfo().state();
		else
			throw new SmartCardException(SmartCardException.SESSION_NOT_OPENED);
	}

	/**
	 * Check if the session established with the smartcard is read-only.
	 *
	 * @return <code>true</code> if a session is read-only, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the state of the session cannot be checked.
	 * @see PKCS11Slot
	 */
	public boolean isReadOnlySession()
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		return (session.getInfo().state() >= RW_PUBLIC_SESSION) ? 
			false : true;
	}

	/**
	 * Check if the session established with the smartcard is exclusive.
	 *
	 * @return <code>true</code> if a session is exclusive, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the state of the session cannot be checked.
	 * @see PKCS11Slot
	 */
	public boolean isExclusiveSession()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return ((session.getInfo().flags() & EXCLUSIVE_SESSION) != 0) ?
			true : false;
	}


	/**
	 * Check if the session established with the smartcard is valid.
	 *
	 * @return <code>true</code> if a session is valid, otherwise
	 * <code>false</code>.
	 * @exception PKCS11Exception
	 * 	if the state of the session cannot be checked.
	 * @see PKCS11Slot
	 */
	public boolean isValidSession()
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		int error = session.getInfo().deviceError();

		getInfo();
		getInfo();
		getInfo();
		
		return (error == 0) ? true : false;
	}

	/**
	 * Returns the index of the slot associated to the smartcard.
	 *
	 * @return the identifier of the slot.
	 * @exception PKCS11Exception
	 * 	if the slot identifier cannot be retrieved.
	 * @see PKCS11Slot
	 */
	public int getSlotNumber()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slotNumber;
	}


	/**
	 * Returns the basic information about the current session with the 
	 * smartcard
	 *
	 * @return a descriptive <code>String</code> representing the
	 * current session with the smartcard.
	 * @exception PKCS11Exception
	 * 	if the basic information cannot be found.
	 * @see com.ibm.pkcs11.PKCS11Info
	 */
	public String getInfo()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return session.getInfo().toString();
	}

	/**
	 * Returns the firmware version of the smartcard.
	 *
	 * @return the firmware version of the smartcard.
	 * @exception PKCS11Exception
	 * 	if the firmware version cannot be retrieved.
	 * @see SmartCardVersion
	 * @see PKCS11Slot
	 */
	public SmartCardVersion getFirmwareVersion()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return new SmartCardVersion(slot.getTokenInfo().firmwareVersion());
	}


	/**
	 * Returns the free private memory capacity of the smartcard,
	 * in bytes.
	 *
	 * @return the free private memory capacity of the smartcard.
	 * @exception PKCS11Exception
	 * 	if the free private memory capacity cannot be retrieved.
	 * @see PKCS11Slot
	 * @see com.ibm.pkcs11.PKCS11TokenInfo
	 */
	public int getFreePrivateMemory()
		throws com.ibm.pkcs11.PKCS11Exception 
	{
		return slot.getTokenInfo().freePrivateMemory();
	}

	/**
	 * Returns the free public memory capacity of the smartcard,
	 * in bytes.
	 *
	 * @return the free public memory capacity of the smartcard.
	 * @exception PKCS11Exception
	 * 	if the free public memory capacity cannot be retrieved.
	 * @see PKCS11Slot
	 * @see com.ibm.pkcs11.PKCS11TokenInfo
	 */
	public int getFreePublicMemory()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().freePublicMemory();
	}


	/**
	 * Returns the hardware version of the smartcard.
	 *
	 * @return the hardware version of the smartcard.
	 * @exception PKCS11Exception
	 * 	if the hardware version cannot be retrieved.
	 * @see SmartCardVersion
	 * @see PKCS11Slot
	 */
	public SmartCardVersion getHardwareVersion()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return new SmartCardVersion(slot.getTokenInfo().hardwareVersion());

	}

	/**
	 * Returns the smartcard manufacturer's data.
	 *
	 * @return the smartcard manufacturer's data.
	 * @exception PKCS11Exception
	 * 	if the smartcard manufacturer cannot be retrieved.
	 * @see PKCS11TokenInfo
	 */
	public String getManufacturer()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().manufacturer();
	}


	/**
	 * Returns the smartcard model.
	 *
	 * @return the smartcard model.
	 * @exception PKCS11Exception
	 * 	if the smartcard model cannot be retrieved.
	 * @see PKCS11TokenInfo
	 */
	public String getModel()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().model();
	}


	/**
	 * Returns the smartcard serial number.
	 *
	 * @return the smartcard serial number.
	 * @exception PKCS11Exception
	 * 	if the smartcard serial number cannot be retrieved.
	 * @see PKCS11TokenInfo
	 */
	public String getSerialNumber()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().serialNumber();
	}

	/**
	 * Returns the total smartcard private memory capacity, in
	 * bytes.
	 *
	 * @return the total smartcard private memory capacity.
	 * @exception PKCS11Exception
	 * 	if the total smartcard private memory capacity cannot be
	 * 	retrieved.
	 * @see PKCS11Slot
	 * @see com.ibm.pkcs11.PKCS11TokenInfo
	 */
	public int getTotalPrivateMemory()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().totalPrivateMemory();
	}


	/**
	 * Returns the total smartcard public memory capacity, in
	 * bytes.
	 *
	 * @return the total smartcard public memory capacity.
	 * @exception PKCS11Exception
	 * 	if the total smartcard public memory capacity cannot be
	 * 	retrieved.
	 * @see PKCS11Slot
	 * @see com.ibm.pkcs11.PKCS11TokenInfo
	 */
	public int getTotalPublicMemory()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return slot.getTokenInfo().totalPublicMemory();
	}

	/**
	 * Returns all the available mechanisms of the smartcard.
	 *
	 * @return the available mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard's mechanisms cannot be found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardMechanism[] mechanism;
		java.util.Vector list;
		int[] mechanismList;

		mechanismList = slot.getMechanismList();
		list = new java.util.Vector();
		for (int i = 0; i < mechanismList.length; i++)
			list.addElement(
				new SmartCardMechanism(
					mechanismList[i],
					slot.getMechanismInfo(
						mechanismList[i]).flags(),
					slot.getMechanismInfo(
						mechanismList[i]).minKeySize(),
					slot.getMechanismInfo(
						mechanismList[i]).maxKeySize()));
		mechanism = new SmartCardMechanism[list.size()];
		list.copyInto(mechanism);
		return mechanism;
	}

	/**
	 * Returns all the signing mechanisms of the smartcard.
	 *
	 * @return the signing mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard signing mechanisms cannot be found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getSignMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		java.util.Vector list;
		SmartCardMechanism[] mechanism;
		SmartCardMechanism[] signMechanism;

		mechanism = getMechanism();
		list = new java.util.Vector();
		for (int i = 0; i < mechanism.length; i++) {
			if (mechanism[i].isSign())
				list.addElement(mechanism[i]);
		}
		signMechanism = new SmartCardMechanism[list.size()];
		list.copyInto(signMechanism);
		return signMechanism;
	}


	/**
	 * Returns all the verifying mechanisms of the smartcard.
	 *
	 * @return the verifying mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard verifying mechanisms cannot be found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getVerifyMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		java.util.Vector list;
		SmartCardMechanism[] mechanism;
		SmartCardMechanism[] verifyMechanism;

		mechanism = getMechanism();
		list = new java.util.Vector();
		for (int i = 0; i < mechanism.length; i++) {
			if (mechanism[i].isVerify())
				list.addElement(mechanism[i]);
		}
		verifyMechanism = new SmartCardMechanism[list.size()];
		list.copyInto(verifyMechanism);
		return verifyMechanism;
	}


	/**
	 * Returns all the encrypting mechanisms of the smartcard.
	 *
	 * @return the encrypting mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard encrypting mechanisms cannot be found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getEncryptMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		java.util.Vector list;
		SmartCardMechanism[] mechanism;
		SmartCardMechanism[] encryptMechanism;

		mechanism = getMechanism();
		list = new java.util.Vector();
		for (int i = 0; i < mechanism.length; i++) {
			if (mechanism[i].isEncrypt())
				list.addElement(mechanism[i]);
		}
		encryptMechanism = new SmartCardMechanism[list.size()];
		list.copyInto(encryptMechanism);
		return encryptMechanism;
	}

	/**
	 * Returns all the decrypting mechanisms of the smartcard.
	 *
	 * @return the decrypting mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard decrypting mechanisms cannot be found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getDecryptMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		java.util.Vector list;
		SmartCardMechanism[] mechanism;
		SmartCardMechanism[] decryptMechanism;

		mechanism = getMechanism();
		list = new java.util.Vector();
		for (int i = 0; i < mechanism.length; i++) {
			if (mechanism[i].isDecrypt())
				list.addElement(mechanism[i]);
		}
		decryptMechanism = new SmartCardMechanism[list.size()];
		list.copyInto(decryptMechanism);
		return decryptMechanism;
	}

	/**
	 * Returns all the key pair generation mechanisms of the smartcard.
	 *
	 * @return the key pair generation mechanisms of the smartcard.
	 * @exception PKCS11Exception
	 * 	if smartcard key pair generation mechanisms cannot be
	 * 	found.
	 * @see PKCS11Slot
	 * @see SmartCardMechanism
	 */
	public SmartCardMechanism[] getGenerateKeyPairMechanism()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		java.util.Vector list;
		SmartCardMechanism[] mechanism;
		SmartCardMechanism[] generateKeyPairMechanism;

		mechanism = getMechanism();
		list = new java.util.Vector();
		for (int i = 0; i < mechanism.length; i++) {
			if (mechanism[i].isGenerateKeyPair())
				list.addElement(mechanism[i]);
		}
		generateKeyPairMechanism = new SmartCardMechanism[list.size()];
		list.copyInto(generateKeyPairMechanism);
		return generateKeyPairMechanism;
	}

	/**
	 * Open a session with the smartcard.
	 *
	 * @param readOnly	specify if the session is read-only (if
	 * <code>true</code>), or read/write (if <code>false</code>).
	 * @param exclusive	specify if the session is exclusive (if
	 * <code>true</code>), or not (if <code>false</code>).
	 * @exception SmartCardException
	 * 	if the smartcard is not present in the specified slot.
	 * @exception PKCS11Exception
	 * 	if the smartcard session cannot be opened.
	 * @see PKCS11Slot
	 */
	public void open(
		boolean readOnly,
		boolean exclusive)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		if (!isPresent())
			throw new SmartCardException(SmartCardException.CARD_NOT_INSERTED);
		this.session = slot.openSession((exclusive ? EXCLUSIVE_SESSION : 0) |
				  		((readOnly) ? 0 : RW_SESSION) | 
				  		4, // serial session flag
						null, null);
	}


	/**
	 * Close any session established with the smartcard.
	 *
	 * @exception PKCS11Exception
	 * 	if the smartcard session cannot be closed.
	 * @see PKCS11Slot
	 */
	public void close()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.close();
		session = null;
	}



	/**
	 * Log into the security officer account of the smartcard.
	 *
	 * @param PIN	the security officer password.
	 * @exception PKCS11Exception
	 * 	if the security officer account is not present or cannot be
	 * 	accessed.
	 * @see SmartCard
	 */
	public void loginSO(String PIN)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.login(true, PIN);
	}

	/**
	 * Log into the user account of the smartcard.
	 *
	 * @param PIN	the user password.
	 * @exception PKCS11Exception
	 * 	if the smartcard user account is not present or cannot be
	 * 	accessed.
	 * @see SmartCard
	 * @see PKCS11Info
	 */
	public void login(String PIN)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.login(false, PIN);
	}

	/**
	 * Log out from the smartcard accounts.
	 *
	 * @exception PKCS11Exception
	 * 	if the login is not currently present in the smartcard.
	 * @see SmartCard
	 */
	public void logout()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.logout();
	}


	/**
	 * Change the PIN associated to a login account in the smartcard.
	 *
	 * @param oldPIN	the old PIN of the account.
	 * @param newPIN	the new PIN of the account.
	 * @exception PKCS11Exception
	 * 	if the PIN password cannot be changed.
	 * @see SmartCard
	 */
	public void changePIN(
		String oldPIN, 
		String newPIN) 
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.setPIN(oldPIN, newPIN);
	}

	/**
	 * Initialize the PIN code of the smartcard.
	 *
	 * @param PIN	a password
	 * @exception PKCS11Exception
	 * 	if the smartcard user pin cannot be set.
	 * @see SmartCard
	 */
	public void initPIN(String PIN)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.initPIN(PIN);
	}


	/**
	 * Build a key pair from the given key objects.
	 *
	 * @param PKO		a public key object.
	 * @param PVKO		a private key object.
	 * @return a KeyPair object containing the keys corresponding to
	 * the specified key objects.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see KeyPair
	 * @see SmartCardObject
	 */
	public KeyPair toKeyPair(
		SmartCardObject PKO,		
		SmartCardObject PVKO)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		PublicKey PK;
		RSAPrivateKey PVK;

		PK = PKO.toRSAPublicKey();
		PVK = PVKO.toRSAPrivateKey();
		return new KeyPair(PK, PVK);
	}


	// Sets the given attribute of every object holding its old value
	private int updateObjects(
		int attribute,
		Object oldValue,
		Object newValue)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		int[] atts = new int[]{attribute};
		Object[] values = new Object[1];
		SmartCardObject[] objects;

		values[0] = oldValue;
		objects = findObjects(atts, values);
		values[0] = newValue;
		for (int i = 0; i < objects.length; i++)
			objects[i].setAttributeValues(atts, values);
		return objects.length;
	}


	/**
	 * Change the alias of all the smartcard objects with a given
	 * alias specified by the parameter.
	 *
	 * @param alias		the alias to be replaced.
	 * @param newValue		the new alias.
	 * @return the number of objects holding the old alias and
	 * changed their alias value to the new specified one.
	 * @exception PKCS11Exception
	 * 	if the the objects cannot be found.
	 */
	public int changeAlias(
		byte[] alias,
		byte[] newValue)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return updateObjects(258, alias, 
				     newValue);
	}


	/**
	 * Change the alias of all the smartcard objects holding all the keys 
	 * associated to the given certificate.  If no such objects are in 
	 * the given smartcard, no object's alias is changed.
	 *
	 * @param certificate	a X.509 certificate.
	 * @param alias		the alias to be replacing the old one.
	 * @return the number of objects holding the keys of the specified
	 * certificate and changed their alias value to the new specified one.
	 * @exception SmartCardException
	 * 	if more than only one public key or private key corresponding
	 * 	to the specified certificate is present.
	 * @exception PKCS11Exception
	 * 	if the the objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 */
	public int changeAlias(
		iaik.x509.X509Certificate certificate,
		byte[] alias)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;
		int changed = 0;

		SCO = getPublicKey(certificate);
		if (SCO != null) {
			SCO.setAlias(alias);
			changed++;
		}
		SCO = getPrivateKey(certificate);
		if (SCO != null) {
			SCO.setAlias(alias);
			changed++;
		}
		return changed;
	}

	/**
	 * Change the label of all the smartcard objects with a given
	 * label specified by the parameter.
	 *
	 * @param label		the label to be replaced.
	 * @param newValue		the new label.
	 * @return the number of objects holding the old label and
	 * changed their label value to the new specified one.
	 * @exception PKCS11Exception
	 * 	if the the objects cannot be found.
	 */
	public int changeLabel(
		String label,
		String newValue)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return updateObjects(3, label, 
				     newValue);
	}


	/**
	 * Change the subject of all the smartcard objects holding all the keys 
	 * associated to the given certificate.  If no such objects are in 
	 * the given smartcard, no object's subject is changed.
	 *
	 * @param certificate	a X.509 certificate.
	 * @param subject		the subject to be replacing the old one.
	 * @return the number of objects holding the keys of the specified
	 * certificate and changed their subject value to the new specified one.
	 * @exception SmartCardException
	 * 	if more than only one public key or private key corresponding
	 * 	to the specified certificate is present.
	 * @exception PKCS11Exception
	 * 	if the the objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 */

	public int changeSubject(
		iaik.x509.X509Certificate certificate,
		byte[] subject)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;
		int changed = 0;

		SCO = getPublicKey(certificate);
		if (SCO != null) {
			SCO.setSubject(subject);
			changed++;
		}
		SCO = getPrivateKey(certificate);
		if (SCO != null) {
			SCO.setSubject(subject);
			changed++;
		}
		return changed;
	}


	/**
	 * Change the subject of all the smartcard objects with a given
	 * subject specified by the parameter.
	 *
	 * @param subject		the subject to be replaced.
	 * @param newValue		the new subject.
	 * @return the number of objects holding the old subject and
	 * changed their subject value to the new specified one.
	 * @exception PKCS11Exception
	 * 	if the the objects cannot be found.
	 */
	public int changeSubject(
		String subject,
		String newValue)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return updateObjects(257, subject, 
				     newValue);
	}


	private SmartCardObject[] findObjects(
		int[] attributeType, 
		Object[] attributeValue)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] so;
		java.util.Vector list;
		com.ibm.pkcs11.PKCS11Object PKCS11o;

		/* Need a vector to load each found object one by one 
		   and that will be converted into an array of 
		   SmartCardObject instances in the end. */
		list = new java.util.Vector();
		/* Initialization of the query, in order to have a cycle of
		   retrieving objects until all the objects matching this 
		   search are processed. */
		session.findObjectsInit(attributeType, attributeValue);
		do {
			PKCS11o = session.findObject();
			// If at least one object is found
			if (PKCS11o != null)
				list.addElement(
					new SmartCardObject(PKCS11o));
		} while (PKCS11o != null);
		session.findObjectsFinal();

		/* Return an array of SmartCardObject instances, 
		   corresponding to all the objects matched by this 
		   search. */
		so = new SmartCardObject[list.size()];
		list.copyInto(so);
	    	return so;
	}

	/**
	 * Return all the smartcard objects.
	 *
	 * @return an array of objects containing all the token
	 * objects of the current smartcard.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public SmartCardObject[] getObjects()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return findObjects(null, null);
	}

	/**
	 * Return the smartcard objects with the given alias.
	 *
	 * @param alias	an alias used to retrieve objects.
	 * @return an array of the objects with the alias.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public SmartCardObject[] getObjects(byte[] alias)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		int[] atts;
		Object[] values;
		
		atts = new int[]{258};	// alias attribute
		values = new Object[]{alias};
		return findObjects(atts, values);
	}


	/**
	 * Return the private keys in the token with the given key
	 * identifier, or all of them for a <code>null</code> identifier.
	 *
	 * 
	 * @param keyID	the public key identifier.
	 * @return an array of the private key objects found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 * @see SmartCardObject
	 */
	public SmartCardObject[] getPrivateKeys(byte[] keyID)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		int[] atts;
		Object[] values;
		
		atts = (keyID == null) ? new int[]{0} : new int[]{0, 258};	// class, key identifier
		values = new Object[]{PKCS11Object.PRIVATE_KEY, keyID};
		return findObjects(atts, values);
	}


	/**
	 * Return a private key from the token which is
	 * associated to a given X.509 certificate identified by the 
	 * certificate's key identifier.
	 * 
	 * @param keyID		the public key identifier.
	 * @param ind		an index to be used to retrieve the private 
	 * key.
	 * @return a smartcard object holding a private keys
	 * of the current smartcard associated to the specified
	 * certificate.
	 * @exception SmartCardException
	 * 	if more than only one private key has
	 * 	been found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 * @see SmartCardObject
	 */
	public SmartCardObject getPrivateKey(
		byte[] keyID,
		int ind)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] SCO;
		
		SCO = getPrivateKeys(keyID);
		if (SCO.length > 1)
			throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
		else if (SCO.length > 0)
			if (SCO[0] != null)
			return SCO[0];
		return null;
			
	}

	/**
	 * Return the a public key from the token whose modulus is
	 * contained in the given encoded X.509 certificate.
	 *
	 * @param certificate	the certificate.
	 * @return the public key corresponding to the specified
	 * X.509 certificate, or <code>null</code> if none is found.
	 * @exception SmartCardException
	 *	if the public keys cannot be retrieved.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 */
	public SmartCardObject getPublicKey(byte[] certificate)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		byte[] modulus;
		SmartCardObject SCO[];
		
		SCO = getPublicKeys(null);
		for (int i = 0; i < SCO.length; i++) {
			modulus = SCO[i].getModulusBigInteger().toByteArray();
			int j, k;
			// Look for the modulus bytes inside the encoded certificate
			for (j = k = 0; j < certificate.length && k < modulus.length; j++) {
				if (certificate[j] == modulus[k]) 
					k++;
				else 
					k = 0;
			}
			if (k == modulus.length)
				return SCO[i];
		}
		return null;
	}

	/**
	 * Return the a public key from the token which is
	 * corresponding to a given X.509 certificate.
	 *
	 * @param certificate	the certificate.
	 * @return the public key corresponding to the specified
	 * X.509 certificate, or <code>null</code> if none is found.
	 * @exception SmartCardException
	 *	if the public keys cannot be retrieved.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 */
	public SmartCardObject getPublicKey(X509Certificate certificate)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		return getPublicKey(certificate.toByteArray());
	}


	/**
	 * Return the a private key from the token whose modulus is
	 * contained in the given X.509 certificate.
	 *
	 * 
	 * @param certificate	the certificate.
	 * @return the private key corresponding to the specified
	 * X.509 certificate, or <code>null</code> if none is found.
	 * @exception SmartCardException
	 * 	if the private keys cannot be retrieved.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 */
	public SmartCardObject getPrivateKey(X509Certificate certificate)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] SCO;
		byte[] array, modulus;

		SCO = getPrivateKeys(null);
		array = certificate.toByteArray();
		for (int i = 0; i < SCO.length; i++) {
			modulus = SCO[i].getModulusBigInteger().toByteArray();
			int j, k;
			// Look for the modulus bytes inside the encoded certificate
			for (j = k = 0; j < array.length && k < modulus.length; j++) {
				if (array[j] == modulus[k]) 
					k++;
				else 
					k = 0;
			}
			if (k == modulus.length)
				return SCO[i];
		}
		return null;
	}


	/**
	 * Return the public keys in the token with the given alias, or all
	 * of them for a <code>null</code> alias.
	 *
	 * @param alias	the public key identifier.
	 * @return an array of the public key objects found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 * @see SmartCardObject
	 */
	public SmartCardObject[] getPublicKeys(byte[] alias)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		int[] atts;
		Object[] values;
		
		atts = (alias == null) ? new int[]{0} : new int[]{0, 258};	// class, alias
		values = new Object[]{PKCS11Object.PUBLIC_KEY, alias};
		return findObjects(atts, values);
	}


	/**
	 * Return a public key from the token which is marked
	 * with a fixed alias.
	 *
	 * @param alias	the public key identifier.
	 * @return a single object containing the public key
	 * with the specified alias.
	 * @exception SmartCardException
	 * 	if more than only one public key has
	 * 	been found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 * @see SmartCardObject
	 */
	public SmartCardObject getPublicKey(
		byte[] alias,
		int ind)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] SCO;
		
		SCO = getPublicKeys(alias);
		if (SCO.length > 1)
			throw new SmartCardException(5);
		else if (SCO.length > 0)
			if (SCO[0] != null)
			return SCO[0];
		return null;
	}


	/**
	 * Return a X.509 certificate object from the current smartcard
	 * with the given identifier.
	 *
	 * @param certificateID	the certificate identifier.
	 * @return the single object found, or <code>null</code>.
	 * @exception SmartCardException
	 * 	if more than only one object has been found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see iaik.x509.X509Certificate
	 * @see SmartCardObject
	 */
	public SmartCardObject getCertificate(byte[] certificateID)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] SCO;
		int[] atts;
		Object[] values;
		
		atts = new int[]{0, 258};	// class, identifier
		values = new Object[]{PKCS11Object.CERTIFICATE, certificateID};
		SCO = findObjects(atts, values);
		if (SCO.length > 1)
			throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
		else if (SCO.length > 0)
			if (SCO[0] != null)
			return SCO[0];
		return null;
	}


	/**
	 * Return some application defined data object from the current card
	 * with the given alias and label.
	 *
	 * @param alias	a reference to the object which can be used to 
	 * select the correct one.
	 * @param label	a textual reference to the token object.
	 * @return the single object found, or <code>null</code>.
	 * @exception SmartCardException
	 * 	if more than only one object has
	 * 	been found.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public SmartCardObject getData(
		byte[] alias,
		String label)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject[] SCO;
		int[] atts;
		Object[] values;
		
		atts = new int[]{0, 16, 3};	// class, application (alias), label
		values = new Object[]{PKCS11Object.DATA, new String(alias), label};
		SCO = findObjects(atts, values);
		if (SCO.length > 1)
			throw new SmartCardException(SmartCardException.OBJ_DUPLICATE);
		else if (SCO.length > 0)
			if (SCO[0] != null)
			return SCO[0];
		return null;
	}


	/**
	 * Delete all the card objects matching the given attribute template.
	 *
	 * @param atts		the types of the attributes to match.
	 * @param values	the values of the attributes to match.
	 * @return the number of successfully deleted objects.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 */
	public int deleteObjects(
		int[] atts, 
		Object[] values)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		int i = 0;
		com.ibm.pkcs11.PKCS11Object PKCS11o;

		do {
			session.findObjectsInit(atts, values);
			PKCS11o = session.findObject();
			session.findObjectsFinal();
			if (PKCS11o != null) {
				i++;
				PKCS11o.destroy();
   			}
		} while (PKCS11o != null);
		return i;
	}


	/**
	 * Delete all the card objects reference by the specified alias.
	 * 
	 * @param alias		a reference to the objects to be erased.
	 * @return the number of successfully deleted objects.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deleteObjects(byte[] alias)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		int[] atts;
		Object[] values;

		atts = new int[]{1,	// token attribute
				 258};	// alias attribute
		values = new Object[]{Boolean.TRUE, alias};
		return deleteObjects(atts, values);
	}


	/**
	 * Delete all the smartcard's saved objects.
	 * 
	 * @return the number of successfully deleted objects.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deleteObjects()
		throws com.ibm.pkcs11.PKCS11Exception
	{
		return deleteObjects(null, null);
	}


	/**
	 * Delete one public key from the current token marked
	 * by a certain alias.
	 * 
	 * @param alias		a reference to the object to be erased.
	 * @param ind		an index to be used to retrieve the public 
	 * key.
	 * @return the number of successfully deleted objects.
	 * @exception SmartCardException
	 * 	if more than only one public key has
	 * 	been found with the specified alias.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deletePublicKey(
		byte[] alias,
		int ind)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;

		SCO = getPublicKey(alias, ind);
		if (SCO != null) {
			SCO.delete();
			return 1;
		} else
			return 0;
	}


	/**
	 * Delete a private key from the current token with a specified alias.
	 * 
	 * @param alias	the private key reference.
	 * @param ind		an index to be used to retrieve the private 
	 * @return the number of successfully deleted objects.
	 * @exception SmartCardException
	 * 	if more than only one private key has
	 * 	been found with the specified alias.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deletePrivateKey(
		byte[] alias,
		int ind)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;

		SCO = getPrivateKey(alias, ind);
		if (SCO != null) {
			SCO.delete();
			return 1;
		} else
			return 0;
	}


	/**
	 * Delete a keypair from the current token with a specified alias.
	 * 
	 * @param alias	the keypair reference.
	 * @param ind		an index to be used to retrieve the keypair.
	 * @return the number of delete operations performed.
	 * @exception SmartCardException
	 * 	if more than only one keypair has
	 * 	been found with the specified alias.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deleteKeyPair(
		byte[] alias,
		int ind)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		int i = 0;

		deletePublicKey(alias, ind);
		i++;
		deletePrivateKey(alias, ind);
		i++;
		return i;
	}


	/**
	 * Delete a X.509 certificate from the current token marked
	 * by a certain alias.
	 * 
	 * @param alias	a reference to the object to be erased.
	 * @return the number of successfully deleted objects.
	 * @exception SmartCardException
	 * 	if more than only one certificate has
	 * 	been found with the specified alias.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see SmartCardObject
	 */
	public int deleteCertificate(byte[] alias)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;

		
		SCO = getCertificate(alias);
		if (SCO != null) {
			SCO.delete();
			return 1;
		} else
			return 0;
	}


	/**
	 * Delete some application defined data object from the current card.
	 *
	 * @param alias	a reference to the object to be deleted.
	 * @param label	a label to be used to retrieve the object.
	 * @return the number of successfully deleted objects.
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @exception SmartCardException
	 * 	if more than only one certificate has
	 * 	been found with the specified alias and label.
	 * @see SmartCardObject
	 */
	public int deleteData(
		byte[] alias,
		String label)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		SmartCardObject SCO;

		SCO = getData(alias, label);
		if (SCO != null) {
			SCO.delete();
			return 1;
		} else
			return 0;
	}



	/**
	 * Save an object the the smartcard.
	 *
	 * @param attributeType		an array of integers identifying
	 * the types of the attribute list.
	 * @param attributeValue		an array of objects identifying
	 * the values of the attribute list.
	 * @return the object created into the smartcard using the given
	 * attributes.
	 * @exception SmartCardException
	 * 	if the handle of the PKCS#11 object to be saved
	 * 	cannot be acquired
	 * @exception PKCS11Exception
	 * 	if objects cannot be found.
	 * @see PKCS11Object
	 */
	public SmartCardObject saveObject(
		int[] attributeType,
		Object[] attributeValue)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		com.ibm.pkcs11.PKCS11Object PKCS11o;

		PKCS11o = session.createObject(attributeType, attributeValue);
		return new SmartCardObject(PKCS11o);
	}

	/**
	 * Save the public key portion of a RSA key pair within the smartcard.
	 * 
	 * @param PK	the public key part of a RSA key pair.
	 * @param alias	an alias for the key.
	 * @return the object created into the smartcard for the given public
	 * key.
	 * @exception SmartCardException
	 * 	if the object can't be built
	 * @exception PKCS11Exception
	 * 	if the object handle can't be retrieved
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject saveRSAPublicKey(
		RSAPublicKey PK,
		byte[] alias)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		boolean current = flag;
		byte[] modulus, publicExponent, subject = {0};
		int[] atts;
		Object[] values;
		SmartCardObject SCO;

		modulus = PK.getModulus().toByteArray();
		publicExponent = PK.getPublicExponent().toByteArray();
		atts = new int[]{0, 1, 2, 3, 256, 257, 258, 260, 266, 262, 261, 264, 288, 289, 290, 368};
		values = new Object[]{ com.ibm.pkcs11.PKCS11Object.PUBLIC_KEY, // Type of object
				  Boolean.TRUE,        // Object is on token
				  Boolean.FALSE,       // Object is public
				  emptyPrefix,
				  com.ibm.pkcs11.PKCS11Object.RSA,       // Key type
				  subject, 
				  alias,
				  Boolean.TRUE,        // Object allows encryption
				  Boolean.TRUE,        // Object allows verifying
				  Boolean.TRUE,        // Object allows wrapping
				  Boolean.FALSE,       // Object doesn't allow decrypting
				  Boolean.FALSE,       // Object doesn't allow signing
				  new BigInteger(modulus), // Object modulus
				  (new Integer(PK.getModulus().bitLength())), // Modulus bits
				  new BigInteger(publicExponent), 
				  Boolean.TRUE         // Object is modifiable
		};
		SCO = saveObject(atts, values);
		if (CTException.flag)
			flag = !current;
		return SCO;
	}


	/**
	 * Save the private key portion of a RSA key pair within the smartcard.
	 * 
	 * @param PVK	the private key part of a RSA key pair.
	 * @param alias	an alias for the key.
	 * @return the object created into the smartcard for the given private
	 * key.
	 * @exception SmartCardException
	 * 	if the object can't be built.
	 * @exception PKCS11Exception
	 * 	if the object handle can't be retrieved.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject saveRSAPrivateKey(
		RSAPrivateKey PVK,
		byte[] alias)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		boolean current = flag;
		byte[] modulus, publicExponent, privateExponent, 
		       primeP, primeQ, primeExponentP, primeExponentQ, 
		       crtCoefficient, subject = {0};
		int[] atts;
		Object[] values;
		SmartCardObject SCO;

		modulus = PVK.getModulus().toByteArray();
		publicExponent = PVK.getPublicExponent().toByteArray();
		privateExponent = PVK.getPrivateExponent().toByteArray();
		primeP = PVK.getPrimeP().toByteArray();
		primeQ = PVK.getPrimeQ().toByteArray();
		primeExponentP = PVK.getPrimeExponentP().toByteArray();
		primeExponentQ = PVK.getPrimeExponentQ().toByteArray();
		crtCoefficient = PVK.getCrtCoefficient().toByteArray();
		atts = new int[]{0, 1, 2, 3, 256, 257, 258, 260, 266, 262, 261, 264, 354,
				 288, 290, 291, 292, 293, 294, 295, 296, 259, 368};
		values = new Object[]{ com.ibm.pkcs11.PKCS11Object.PRIVATE_KEY, // Type of object
				  Boolean.TRUE,        // Object is on token
				  Boolean.TRUE,        // Object is private
				  emptyPrefix,
				  com.ibm.pkcs11.PKCS11Object.RSA,       // Key type
				  subject, 
				  alias,
				  Boolean.TRUE,        // Object allows encryption
				  Boolean.TRUE,        // Object allows verifying
				  Boolean.TRUE,        // Object allows wrapping
				  Boolean.TRUE,        // Object allows decrypting
				  Boolean.FALSE,       // Object allows signing
				  Boolean.FALSE,       // Object allows extracting
				  new BigInteger(modulus), // Object modulus
				  new BigInteger(publicExponent), 
				  new BigInteger(privateExponent),	
				  new BigInteger(primeP), 
				  new BigInteger(primeQ), 
				  new BigInteger(primeExponentP), 
				  new BigInteger(primeExponentQ),	
				  new BigInteger(crtCoefficient),	
				  Boolean.TRUE,             // Object is sensitive
				  Boolean.TRUE           // Object is modifiable
		};

		SCO = saveObject(atts, values);
		if (current)
			CTException.flag = !CTException.flag;
		return SCO;
	}

	/**
	 * Generate in the smartcard a RSA key pair.
	 *
	 * @param alias	an associated reference for the keys.
	 * @param genmech	the mechanism for generating the keys.
	 * @param modulusBits	the bit length of the keys to be generated.
	 * @param publicExponent	an exponent to be used for the generation of the 
	 * keypair.
	 * @return an array of <code>SmartCardObject</code> containing 
	 * respectively the public and private key object.
	 * @exception PKCS11Exception
	 * 	if the objects can't be created.
	 * @see RSAPublicKey
	 * @see RSAPrivateKey
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject[] generateKeyPair(
		byte[] alias,
		int genmech,
		int modulusBits,
		byte[] publicExponent)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		int[] patts, ppatts;
		Object[] pvalues, ppvalues;
		com.ibm.pkcs11.PKCS11Object[] o;

		patts = new int[]{289, 290, 1, 258};
		pvalues = new Object[]{	new Integer(modulusBits), // Bit key length
				  new BigInteger(publicExponent), 
				  Boolean.TRUE,         // Token
				  alias,         // Identifier
		};
		ppatts = new int[]{1, 266, 368, 258};
		ppvalues = new Object[]{        Boolean.TRUE,         // Token
						Boolean.TRUE,         // Verifier
						Boolean.TRUE,         // Modifiable
						alias,         // Identifier
		};
		o = session.generateKeyPair(genmech, null, patts, pvalues, 
					    ppatts, ppvalues);
		return new SmartCardObject[]{new SmartCardObject(o[0]), 
					     new SmartCardObject(o[1])};
	}

	/**
	 * Save a X.509 certificate directly in the current smartcard.
	 *
	 * @param certificateAlias	the certificate reference alias.
	 * @param certificate	the certificate to be saved.
	 * @return an object containing the certificate data.
	 * @exception PKCS11Exception
	 * 	if the object can't be created.
	 * @exception SmartCardException
	 * 	if the object can't be created.
	 * @see X509Certificate
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject saveX509Certificate(
		byte[] certificateAlias,
		X509Certificate certificate)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		return saveObject(new int[]{0, 1, 128, 258, 17, 257, 129, 130}, new Object[]{
					com.ibm.pkcs11.PKCS11Object.CERTIFICATE, 
						      Boolean.TRUE,
						      com.ibm.pkcs11.PKCS11Object.X_509,
						      certificateAlias,
						      certificate.toByteArray(),
						      certificate.getSubjectDN().toString().getBytes(),
						      certificate.getIssuerDN().toString().getBytes(),
						      certificate.getSerialNumber().toByteArray()});
	}


	/**
	 * Save a X.509 certificate to the current smartcard if and only if
	 * there are also some private keys assigned to it.
	 *
	 * @param certificateAlias	the certificate reference alias.
	 * @param certificate	the certificate to be saved.
	 * @return the certificate object which has been saved to the
	 * current smartcard.
	 * @exception SmartCardException
	 * 	if the private key contained in the certificate  can't be found
	 * 	into the current smartcard.
	 * @exception PKCS11Exception
	 * 	if the object can't be created.
	 * @see X509Certificate
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject saveX509CertificateKey(
		byte[] certificateAlias,
		X509Certificate certificate)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		if (getPrivateKey(certificate) != null) 
			return saveX509Certificate(certificateAlias, certificate);
		throw new SmartCardException(SmartCardException.KEY_NOT_EXIST);
	}



	/**
	 * Save some application defined data in the smartcard.
	 *
	 * @param dataAlias		the alias for the reference to the 
	 * object.
	 * @param label		a label for the object.
	 * @param data		the data to be saved.
	 * @return an object containing the data was saved.
	 * @exception SmartCardException	
	 * 	if the data can't be saved in the smartcard.
	 * @exception PKCS11Exception
	 * 	if the object can't be created.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public SmartCardObject saveData(
		byte[] dataAlias,
		String label,
		byte[] data)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		return saveObject(new int[]{0, 1, 3, 16, 17}, new Object[]{PKCS11Object.DATA,
					      Boolean.TRUE,
					      label,
					      new String(dataAlias),
					      data
						});
	}


	/**
	 * Performs a digital signature operation over the specified data using 
	 * the smartcard.
	 * 
	 * @param PVKO	a reference to the private key object used to sign the
	 * specified input.
	 * @param mechanism 	the mechanism to be used to create the digital
	 * signature.
	 * @param input		the clear message to be signed.
	 * @param signature	the buffer to hold the resulting signature.
	 * @return the real number of bytes of the created signature (dependent to
	 * the length of the modulus of the keypair used for signing).
	 * @exception SmartCardException
	 * 	if the signature can't be performed.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public int sign(
		SmartCardObject PVKO, 
		int mechanism,
		byte[] input,
		byte[] signature)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		session.signInit(mechanism, null, PVKO.getPKCS11Object());
		return session.sign(input, 0, input.length, signature, 0);
	}


	/**
	 * Signs some raw data using the smartcard to perform the operation.
	 *
	 * @param alias		the alias identifying the data used for
	 * getting the object used for signing the input.
	 * @param mechanism 	the mechanism to be used to create the digital
	 * signature.
	 * @param input		the clear message to be signed.
	 * @param signature	the buffer to hold the resulting signature.
	 * @return the real number of bytes of the created signature (dependent to
	 * the length of the modulus of the keypair used for signing).
	 * @exception SmartCardException
	 * 	if the signature can't be performed.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public int sign(
		byte[] alias, 
		int mechanism,
		byte[] input,
		byte[] signature)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		X509Certificate certificate;
		SmartCardObject PVKO;

		certificate = getCertificate(alias).toX509Certificate();
		PVKO = getPrivateKey(certificate);
		return sign(PVKO, mechanism, input, signature);
	}


	/**
	 * Performs a digital signature verification operation using the smartcard.
	 *
	 * @param PKO		the public key object.
	 * @param mechanism 	the mechanism to be used to verify the digital
	 * signature.
	 * @param input		the clear message to be signed.
	 * @param signature 	the signature associated to the input.
	 * @return the flag associated to the verification of the supposed 
	 * digital signature.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public boolean verify(
		SmartCardObject PKO, 
		int mechanism,
		byte[] input,
		byte[] signature)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.verifyInit(mechanism, null, PKO.getPKCS11Object());
		return session.verify(input, 0, input.length, signature, 0, signature.length);
	}

	
	/**
	 * Performs a digital signature verification operation using the smartcard.
	 *
	 * @param alias		the alias identifying the data used for
	 * getting the object used for signature verifying the input.
	 * @param mechanism 	the mechanism to be used to verify the digital
	 * signature.
	 * @param input		the clear message to be signed.
	 * @param signature 	the signature associated to the input.
	 * @return the flag associated to the verification of the supposed 
	 * digital signature.
	 * @exception SmartCardException
	 * 	if the object with the specified alias can't be retrieved.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public boolean verify(
		byte[] alias, 
		int mechanism,
		byte[] input,
		byte[] signature)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		X509Certificate certificate;
		SmartCardObject PKO;

		certificate = getCertificate(alias).toX509Certificate();
		PKO = getPublicKey(certificate);
		return verify(PKO, mechanism, input, signature);
	}


	/**
	 * Encrypt some data using the given mechanism and using the current 
	 * smartcard.
	 * 
	 * @param PKO		the public reference object used to encrypt the input.
	 * @param mechanism 	the mechanism to be used to create the encrypted
	 * signature.
	 * @param input		the clear message to be encrypted.
	 * @param output	the buffer to hold the encrypted result.
	 * @return the length of the result of the encryption function.
	 * @exception SmartCardException
	 * 	if no public key object for encrypting has been specified.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 * @see RSAPublicKey
	 */
	public int encrypt(
		SmartCardObject PKO, 
		int mechanism,
		byte[] input,
		byte[] output)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		if (PKO == null)
			throw new SmartCardException(SmartCardException.OBJ_NOT_EXIST);
		session.encryptInit(mechanism, null, PKO.getPKCS11Object());
		return session.encrypt(input, 0, input.length, output, 0);
	}


	/**
	 * Encrypt some data using the given mechanism and using the current 
	 * smartcard.
	 *
	 * @param alias		the alias identifying the data used for
	 * getting the object used for encrypting the input.
	 * @param mechanism 	the mechanism to be used to create the encrypted
	 * signature.
	 * @param input		the clear message to be encrypted.
	 * @param output	the buffer to hold the encrypted result.
	 * @exception SmartCardException
	 * 	if no public key object for encrypting has been specified.
	 * @return the length of the result of the encryption function.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public int encrypt(
		byte[] alias,
		int mechanism,
		byte[] input,
		byte[] output)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		X509Certificate certificate;
		SmartCardObject PKO;

		certificate = getCertificate(alias).toX509Certificate();
		PKO = getPublicKey(certificate);
		return encrypt(PKO, mechanism, input, output);
	}


	/**
	 * Decrypt some data using the given mechanism and using the current 
	 * smartcard.
	 * 
	 * @param PVKO	the private key object used to decrypt the input.
	 * @param mechanism 	the mechanism to be used to decrypt the encrypted
	 * signature.
	 * @param input		the encrypted message.
	 * @param output	the buffer to hold the decrypted result.
	 * @return the length of the result of the decryption function.
	 * @exception PKCS11Exception
	 * 	if there is an error accessing the smartcard.
	 * @see SmartCardObject
	 * @see SmartCard
	 * @see RSAPrivateKey
	 */
	public int decrypt(
		SmartCardObject PVKO, 
		int mechanism,
		byte[] input,
		byte[] output)
		throws com.ibm.pkcs11.PKCS11Exception
	{
		session.decryptInit(mechanism, null, PVKO.getPKCS11Object());
		return session.decrypt(input, 0, input.length, output, 0);
	}


	/**
	 * Decrypt some data using the given mechanism and using the current 
	 * smartcard.
	 *
	 * @param alias		the alias identifying the data used for
	 * getting the object used for decrypting the input.
	 * @param mechanism 	the mechanism to be used to create the encrypted
	 * signature.
	 * @param input		the encrypted message.
	 * @param output	the buffer to hold the decrypted result.
	 * @return the length of the result of the decryption function.
	 * @exception SmartCardException
	 * 	if the private key corresponding to the certificate specified by
	 * the given alias can't be found.
  	 * @see SmartCardObject
	 * @see SmartCard
	 */
	public int decrypt(
		byte[] alias,
		int mechanism,
		byte[] input,
		byte[] output)
		throws SmartCardException, com.ibm.pkcs11.PKCS11Exception
	{
		X509Certificate certificate;
		SmartCardObject PVKO;

		certificate = getCertificate(alias).toX509Certificate();
		PVKO = getPrivateKey(certificate);
		return decrypt(PVKO, mechanism, input, output);
	}


	/**
	 * Compress the input using raw DEFLATE (no header).
	 *
	 * @param data	the data to be compressed.
	 * @return the compressed data.
	 * @exception IOException
	 * 	if the input can't be succesfully compressed.
	 */
	public byte[] getDataCompressed(byte[] data)
		throws java.io.IOException
	{
		ByteArrayOutputStream baos;
		DeflaterOutputStream dos;
		Deflater deflater;

		baos = new ByteArrayOutputStream();
		deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		dos = new DeflaterOutputStream(baos, deflater);
		dos.write(data);
		dos.close();
		return baos.toByteArray();
	}


	/**
	 * Uncompress the input using raw DEFLATE (no header).
	 *
	 * @param data	the data to be uncompressed.
	 * @return the uncompressed data.
	 * @exception IOException
	 * 	if the input can't be succesfully uncompressed.
	 */
	public byte[] getDataDecompressed(byte[] data)
		throws java.io.IOException
	{
		FilterInputStream is;
 		java.io.ByteArrayOutputStream baos;
		byte[] buffer = new byte[1024];
		int length = 0;

		is = new InflaterInputStream(new ByteArrayInputStream(data), new Inflater(true));
		baos = new ByteArrayOutputStream();
		while ((length = is.read(buffer)) > 0)
			baos.write(buffer, 0, length);
		baos.flush();
		baos.close();
		return baos.toByteArray();
	}


	// Decodes the fixed strings of this class, which are stored
	// XOR-encoded.
	private static String decodeString(String str)
	{
		char[] decodedString;
		char[] tempString;
		int ch, length, shouldInvert = 1, i = 0;

		decodedString = str.toCharArray();
		length = decodedString.length;
		if (length > 1)
			shouldInvert = 1;
		else
			shouldInvert = 0;
		do {
			if (shouldInvert == 0 && i < length) {
				tempString = decodedString;
				int j = i;
				do {			
					ch = tempString[j];
					switch(i % 5) {
					case 0: ch ^= 7;
						break;
					case 1: ch ^= 45;
						break;
					case 2: ch ^= 11;
						break;
					case 3: ch ^= 45;
						break;
					default: ch ^= 23;
						break;
					}
					tempString[j] = (char)ch;
					i++;
					if (length != 0) {
						shouldInvert = 1;
						break;
					}
					tempString = decodedString;
					j = length;
				} while(true);
			} else {
				if (i >= length)
					return new String(decodedString);
				shouldInvert = 0;
			}
		} while(true);
	}

	public java.lang.String getClassVersion()
	{
		return decodeString(emptySuffix);
	}

	public java.lang.String getClassDate()
	{
		return decodeString(emptyPrefix);
	}

	static boolean flag = false;
}
