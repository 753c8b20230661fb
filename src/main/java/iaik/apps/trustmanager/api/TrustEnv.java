package iaik.apps.trustmanager.api;

import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.utils.InternalErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

public class TrustEnv {

  private static boolean DEBUG = false;

  /**
    * Holds info about the initialization status.
    */
  private static boolean initialized = false;

  /**
    * Indicates if the trustmanager runs on GUI-mode.
    */
  public static boolean isGUI = false;

  /**
   * Indicates if local directories are available.
   */
  public static boolean localDirs_are_available = true;

  private static String envFileName = "trust.sys";
  private static String trustFileName = "trust.dat";
  private static String groupFileName = "group.dat";
  private static String certFileName = "cert.dat";
  private static String cRLFileName = "crl.dat";

  /**
    * Names and directories of various trust environment files are stored here.
    */
  public static String envFile;
  public static String trustFile;
  public static String groupFile;
  public static String certFile;
  public static String cRLFile;
  public static String homeDirectory;
  public static String cRLDirectory;

  private static Vector localDirs;
  private static Vector globalDirs;
  public static int expirationWarningPeriod;
  public static String fileImportDirectory;
  public static String fileExportDirectory;
  public static byte[] lastImportedCert;

  private static boolean viewCACerts = true;
  private static boolean viewEECerts = true;
  private static boolean viewLocalCerts = true;
  private static boolean viewLocalDirCerts = false;

  /**
    * Initializes the Trust Environment.
    * @param path The path to the Trust Environment.
    * Must not be <code>null</code>.
    */
  public static synchronized void initialize(String path) {
    if (path == null) {
      throw new NullPointerException("Filename must be specified. ");
    }
    path = path.trim();
    if (path.endsWith(envFileName)) {
      int index = path.lastIndexOf(envFileName);
      homeDirectory = path.substring(0, index);
    } else if (path.endsWith("/")) {
      homeDirectory = path;
      path += envFileName;
    } else {
      path += "/";
      homeDirectory = path;
      path += envFileName;
    }
    envFile = path;
    trustFile = homeDirectory + trustFileName;
    groupFile = homeDirectory + groupFileName;
    certFile = homeDirectory + certFileName;
    cRLFile = homeDirectory + cRLFileName;
    cRLDirectory = homeDirectory + "CRL_DIR" + "/";
    // a new home: create it together with the CRL directory that CRLManager needs
    new File(cRLDirectory).mkdirs();
    localDirs = new Vector();
    globalDirs = new Vector();
    expirationWarningPeriod = 10;
    fileImportDirectory = System.getProperty("user.home");
    fileExportDirectory = System.getProperty("user.home");
    lastImportedCert = null;
    initialized = true;
  }

  /**
    * Loads the Trust Environment.
    * @param path The path to the Trust Environment file or its directory.
    * Must not be <code>null</code>.
    * @exception TrustmanagerException if the integrity check fails.
    * @exception IOException if the file cannot be read or decoded.
    */

  public static synchronized void load(String path)
  throws TrustmanagerException, IOException {
    if (path == null) {
      throw new NullPointerException("File name must be specified. ");
    }
    path = path.trim();
    if (path.endsWith(envFileName)) {
      int index = path.lastIndexOf(envFileName);
      homeDirectory = path.substring(0, index);
    } else if (path.endsWith("/")) {
      homeDirectory = path;
      path += envFileName;
    } else {
      path += "/";
      homeDirectory = path;
      path += envFileName;
    }
    envFile = path;
    trustFile = homeDirectory + trustFileName;
    groupFile = homeDirectory + groupFileName;
    certFile = homeDirectory + certFileName;
    cRLFile = homeDirectory + cRLFileName;
    cRLDirectory = homeDirectory + "CRL_DIR" + "/";
    localDirs = new Vector();
    globalDirs = new Vector();
    expirationWarningPeriod = 10;
    fileImportDirectory = System.getProperty("user.home");
    fileExportDirectory = System.getProperty("user.home");
    lastImportedCert = null;

    File inputFile = new File(envFile);
    FileInputStream inStream = new FileInputStream(inputFile);
    SEQUENCE trustEnvASN1;
    try {
      trustEnvASN1 = (SEQUENCE) DerCoder.decode(inStream);
    } catch (CodingException e) {
      throw new IOException("Could not decode the initialization file. ");
    } finally {
      inStream.close();
    }

    // retrieve all parts out of decoded ASN1-Sequence
    SEQUENCE initList = (SEQUENCE) trustEnvASN1.getComponentAt(0);
    OCTET_STRING saltString = (OCTET_STRING) trustEnvASN1.getComponentAt(1);
    OCTET_STRING hMACString = (OCTET_STRING) trustEnvASN1.getComponentAt(2);

    // initialize the integrity service and check the hmac
    Integrity.updatePBEKey((byte[]) saltString.getValue());
    if (!Integrity.compare(DerCoder.encode(initList),
      (byte[]) hMACString.getValue())) {
      throw new TrustmanagerException(
        "Password incorrect. Can't load trust environment. ");
    }

    // retrieve all initializations out of list
    for (int i = 0; i < initList.countComponents(); i++) {
      SEQUENCE entry = (SEQUENCE) initList.getComponentAt(i);
      UTF8String keyASN1 = (UTF8String) entry.getComponentAt(0);
      ASN1Object valueASN1 = entry.getComponentAt(1);
      String key = (String) keyASN1.getValue();
      if (key.equals("LocalDir")) {
        String[] array = new String[5];
        for (int j = 0; j < 5; j++) {
          array[j] =
            (String) ((UTF8String) ((SEQUENCE) valueASN1)
                       .getComponentAt(j)).getValue();
        }
        localDirs.addElement(array);
      }
      if (key.equals("GlobalDir")) {
        String[] array = new String[5];
        for (int j = 0; j < 5; j++) {
          array[j] =
            (String) ((UTF8String) ((SEQUENCE) valueASN1)
                       .getComponentAt(j)).getValue();
        }
        globalDirs.addElement(array);
      }
      if (key.equals("ExpirationWarning")) {
        String value = (String) ((UTF8String) valueASN1).getValue();
        expirationWarningPeriod = Integer.parseInt(value);
      }
      if (key.equals("FileImportDirectory")) {
        fileImportDirectory = (String) ((UTF8String) valueASN1).getValue();
      }
      if (key.equals("FileExportDirectory")) {
        fileExportDirectory = (String) ((UTF8String) valueASN1).getValue();
      }
      if (key.equals("CertView")) {
        BigInteger bigInt = (BigInteger) ((INTEGER) valueASN1).getValue();
        int viewInt = bigInt.intValue();
        if ((viewInt & 1) != 0) {
          viewCACerts = true;
        } else {
          viewCACerts = false;
        }
        if ((viewInt & 2) != 0) {
          viewEECerts = true;
        } else {
          viewEECerts = false;
        }
        if ((viewInt & 4) != 0) {
          viewLocalCerts = true;
        } else {
          viewLocalCerts = false;
        }
        if ((viewInt & 8) != 0) {
          viewLocalDirCerts = true;
        } else {
          viewLocalDirCerts = false;
        }
      }
      if (key.equals("LastImportedCert")) {
        lastImportedCert = (byte[]) ((OCTET_STRING) valueASN1).getValue();
      }
    }
    initialized = true;
    if (DEBUG) {
      System.out.println(
        "iaik.apps.trustmanager.api.TrustEnv has now been loaded. ");
    }
  }

  /**
   * Returns the path to the trust environment directory.
   */
  public static String getHomeDirectory()
  {
      return(homeDirectory);
  }

  /**
    * Writes the current settings to the Trust Environment file,
    * identified by the path given in <code>initialize()</code> or
    * <code>load()</code>. The previous file is kept as a backup.
    * @exception IOException Exception to be thrown if writing
    * the file failed.
    */
  public static synchronized void store() throws IOException {
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    SEQUENCE initList = new SEQUENCE();
    int vectorSize = localDirs.size();
    for (int i = 0; i < vectorSize; i++) {
      SEQUENCE value = new SEQUENCE();
      String[] array = (String[]) localDirs.elementAt(i);
      for (int j = 0; j < 5; j++) {
        value.addComponent(new UTF8String(array[j]));
      }
      SEQUENCE keyAndValuePair = new SEQUENCE();
      keyAndValuePair.addComponent(new UTF8String("LocalDir"));
      keyAndValuePair.addComponent(value);
      initList.addComponent(keyAndValuePair);
    }
    vectorSize = globalDirs.size();
    for (int i = 0; i < vectorSize; i++) {
      SEQUENCE value = new SEQUENCE();
      String[] array = (String[]) globalDirs.elementAt(i);
      for (int j = 0; j < 5; j++) {
        value.addComponent(new UTF8String(array[j]));
      }
      SEQUENCE keyAndValuePair = new SEQUENCE();
      keyAndValuePair.addComponent(new UTF8String("GlobalDir"));
      keyAndValuePair.addComponent(value);
      initList.addComponent(keyAndValuePair);
    }
    SEQUENCE keyAndValuePair = new SEQUENCE();
    UTF8String nameASN1 = new UTF8String("ExpirationWarning");
    ASN1Object valueASN1 =
      new UTF8String(Integer.toString(expirationWarningPeriod));
    keyAndValuePair.addComponent(nameASN1);
    keyAndValuePair.addComponent(valueASN1);
    initList.addComponent(keyAndValuePair);
    keyAndValuePair = new SEQUENCE();
    nameASN1 = new UTF8String("FileImportDirectory");
    valueASN1 = new UTF8String(fileImportDirectory);
    keyAndValuePair.addComponent(nameASN1);
    keyAndValuePair.addComponent(valueASN1);
    initList.addComponent(keyAndValuePair);
    keyAndValuePair = new SEQUENCE();
    nameASN1 = new UTF8String("FileExportDirectory");
    valueASN1 = new UTF8String(fileExportDirectory);
    keyAndValuePair.addComponent(nameASN1);
    keyAndValuePair.addComponent(valueASN1);
    initList.addComponent(keyAndValuePair);
    keyAndValuePair = new SEQUENCE();
    nameASN1 = new UTF8String("CertView");
    int viewInt = 0;
    if (viewCACerts) {
      viewInt++;
    }
    if (viewEECerts) {
      viewInt += 2;
    }
    if (viewLocalCerts) {
      viewInt += 4;
    }
    if (viewLocalDirCerts) {
      viewInt += 8;
    }
    INTEGER intASN1 = new INTEGER(viewInt);
    keyAndValuePair.addComponent(nameASN1);
    keyAndValuePair.addComponent(intASN1);
    initList.addComponent(keyAndValuePair);
    if (lastImportedCert != null) {
      keyAndValuePair = new SEQUENCE();
      nameASN1 = new UTF8String("LastImportedCert");
      valueASN1 = new OCTET_STRING(lastImportedCert);
      keyAndValuePair.addComponent(nameASN1);
      keyAndValuePair.addComponent(valueASN1);
      initList.addComponent(keyAndValuePair);
    }
	byte[] fixedSalt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	byte[] saltMio = Integrity.updatePBEKey(fixedSalt);
    OCTET_STRING salt = new OCTET_STRING(
                          Integrity.updatePBEKey(saltMio));
    OCTET_STRING hMAC = new OCTET_STRING(
                          Integrity.makeHMAC(DerCoder.encode(initList)));
    SEQUENCE trustEnv = new SEQUENCE();
    trustEnv.addComponent(initList);
    trustEnv.addComponent(salt);
    trustEnv.addComponent(hMAC);
    String backupFileName = envFile;
    backupFileName=backupFileName.substring(0,backupFileName.length()-1);
	backupFileName += "~";
	File oldBackupFile = new File(backupFileName);
	oldBackupFile.delete();
	File newBackupFile = new File(envFile);
	newBackupFile.renameTo(oldBackupFile);
	File newTrustEnvFile = new File(envFile);
    FileOutputStream outStream = new FileOutputStream(newTrustEnvFile);
    try {
      DerCoder.encodeTo(trustEnv, outStream);
      outStream.flush();
    } finally {
      outStream.close();
    }
    if (DEBUG) {
      System.out.println("TrustEnv successfully written to disk. ");
    }
  }

  /**
    * Returns the period of time for which the user will be warned
    * in case of approaching expiration of the certificates.
    * @return Number of days in which the user will be warned if a
    * certificate is going to expire.
    */

  public static int getExpirationWarningPeriod() {
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    return expirationWarningPeriod;
  }

  /**
    * Sets the period of time for which the user will be warned
    * in case of approaching expiration of the certificates.
    * @param days Number of days in which the user will be warned if a
    * certificate is going to expire.
    */

  public static void setExpirationWarningPeriod(int days) {
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    expirationWarningPeriod = days;
  }

  /**
    * Returns the directory in which files for import are searched by default.
    * @return Name of the directory in which files for import are searched by default.
    */
  public static String getImportDirectory() {
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    return fileImportDirectory;
  }

  /**
    * Returns the directory in which files for export should be
    * saved by default.
    * @return Name of the directory in which files for export
    * should be saved by default.
    */
  public static String getExportDirectory() {
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    return fileExportDirectory;
  }

  /**
    * Sets the directory in which files for import are searched by default.
    * @param dir Name of the directory in which files for import
    * are searched by default. Must not be <code>null</code>.
    */
  public static void setImportDirectory(String dir) {
    if (dir == null) {
      throw new NullPointerException("Directory name must be specified. ");
    }
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    fileImportDirectory = dir.trim();
  }

  /**
    * Sets the directory in which files for export should be
    * saved by default.
    * @param dir Name of the directory in which files for export
    * should be saved by default. must not be <code>null</code>.
    */
  public static void setExportDirectory(String dir) {
    if (dir == null) {
      throw new NullPointerException("Filename must be specified. ");
    }
    if (!initialized) {
      throw new InternalErrorException(
        "Trust Environment is not initialized. ");
    }
    fileExportDirectory = dir.trim();
  }

  /**
   * Returns information about the initialization status of the trustmanager.
   * @return <code>true</code> if the trust manager was initialized (or if
   * initialization was loaded); <code>false</code> otherwise.
   */
  public static boolean isInitialized() {
    return initialized;
  }

  /**
    * Returns the list of local directories.
    * @return The list of local directories.
    */
  public static String[][] getLocalDirectories() {
    String[][] array = new String[localDirs.size()][];
    for (int i = 0; i < array.length; i++) {
      array[i] = (String[]) localDirs.elementAt(i);
    }
    return array;
  }

  /**
    * Adds new directory to the list of local directories.
    * <br>Direcory is added at the end of the list.
    * @param url Directory URL as a string.
    * @param dn DN part of the DirectoryInfo structure.
    * @param username User name part of the DirectoryInfo structure.
    * @param password Password part of the DirectoryInfo structure.
    * @param ver Version part of the DirectoryInfo structure.
    */
  public static void addLocalDirectory(
    String url,
    String dn,
    String username,
    char[] password,
    String ver) {
    if ((url == null) || (url.length() == 0)) {
      throw new NullPointerException("URL must be specified. ");
    }
    if ((dn == null) || (dn.length() == 0)) {
      dn = String.valueOf(' ');
    }
    if ((username == null) || (username.length() == 0)) {
      username = String.valueOf(' ');
    }
    if ((password == null) || (password.length == 0)) {
      password = null;
    }
    if ((ver == null) || (ver.length() == 0)) {
      ver = String.valueOf(' ');
    }
    String[] array = new String[5];
    array[0] = TrustmanagerUtils.adaptURLString(url);
    array[1] = dn;
    array[2] = username;
    if (password == null) {
      array[3] = String.valueOf(' ');
    } else {
      array[3] = new String(password);
    }
    array[4] = ver;
    localDirs.addElement(array);
  }

  /**
    * Removes directory identified by index from the list of local directories.
    * @param index Index of the item to be removed.
    */
  public static void removeLocalDirectory(int index) {
    localDirs.removeElementAt(index);
  }

  /**
    * Swaps two directories in the list for local directories.
    * @param one Index of the first item.
    * @param two Index of the second item.
    */
  public static void swapLocalDirectories(int one, int two) {
    Object obj = localDirs.elementAt(one);
    localDirs.setElementAt(localDirs.elementAt(two), one);
    localDirs.setElementAt(obj, two);
  }

  /**
    * Returns the list of global directories.
    * @return The list of global directories.
    */
  public static String[][] getGlobalDirectories() {
    String[][] array = new String[globalDirs.size()][];
    for (int i = 0; i < array.length; i++) {
      array[i] = (String[]) globalDirs.elementAt(i);
    }
    return array;
  }

  /**
    * Adds new directory to the list of global directories.
    * <br>Direcory is added at the end of the list.
    * @param url Directory URL as a string.
    * @param dn DN part of the DirectoryInfo structure.
    * @param username User name part of the DirectoryInfo structure.
    * @param password Password part of the DirectoryInfo structure.
    * @param ver Version part of the DirectoryInfo structure.
    */
  public static void addGlobalDirectory(
    String url,
    String dn,
    String username,
    char[] password,
    String ver) {
    if ((url == null) || (url.length() == 0)) {
      throw new NullPointerException("URL must be specified. ");
    }
    if ((dn == null) || (dn.length() == 0)) {
      dn = String.valueOf(' ');
    }
    if ((username == null) || (username.length() == 0)) {
      username = String.valueOf(' ');
    }
    if ((password == null) || (password.length == 0)) {
      password = null;
    }
    if ((ver == null) || (ver.length() == 0)) {
      ver = String.valueOf(' ');
    }
    String[] array = new String[5];
    array[0] = TrustmanagerUtils.adaptURLString(url);
    array[1] = dn;
    array[2] = username;
    if (password == null) {
      array[3] = String.valueOf(' ');
    } else {
      array[3] = new String(password);
    }
    array[4] = ver;
    globalDirs.addElement(array);
  }

  /**
    * Removes directory identified by index from the list of global directories.
    * @param index Index of the item to be removed.
    */
  public static void removeGlobalDirectory(int index) {
    globalDirs.removeElementAt(index);
  }

  /**
    * Swaps two directories in the list for global directories.
    * @param one Index of the first item.
    * @param two Index of the second item.
    */
  public static void swapGlobalDirectories(int one, int two) {
    Object obj = globalDirs.elementAt(one);
    globalDirs.setElementAt(globalDirs.elementAt(two), one);
    globalDirs.setElementAt(obj, two);
  }

  /**
    * Sets the value responsible for viewing CA certificates.
    * @param value <code>true</code> if CA certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static void setViewCACerts(boolean value) {
    viewCACerts = value;
  }

  /**
    * Sets the value responsible for viewing EE certificates.
    * @param value <code>true</code> if EE certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static void setViewEECerts(boolean value) {
    viewEECerts = value;
  }

  /**
    * Sets the value responsible for viewing local certificates.
    * @param value <code>true</code> if local certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static void setViewLocalCerts(boolean value) {
    viewLocalCerts = value;
  }

  /**
    * Sets the value responsible for viewing certificates from local directories.
    * @param value <code>true</code> if certificates from local directories
    * should be shown, <code>false</code> otherwise.
    */
  public static void setViewLocalDirCerts(boolean value) {
    viewLocalDirCerts = value;
  }

  /**
    * Returns the value responsible for viewing CA certificates in the view module.
    * @return <code>true</code> if CA certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static boolean isViewCACerts() {
    return viewCACerts;
  }

  /**
    * Returns the value responsible for viewing EE certificates in the view module.
    * @return <code>true</code> if EE certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static boolean isViewEECerts() {
    return viewEECerts;
  }

  /**
    * Returns the value responsible for viewing local certificates in the view
    * module.
    * @return <code>true</code> if local certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static boolean isViewLocalCerts() {
    return viewLocalCerts;
  }

  /**
    * Returns the value responsible for viewing external certificates (from
    * directories) in the view module.
    * @return <code>true</code> if external certificates should be shown,
    * <code>false</code> otherwise.
    */
  public static boolean isViewLocalDirCerts() {
    return viewLocalDirCerts;
  }
}
