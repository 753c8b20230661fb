/*
 * Holds six static hash tables that map issuer fingerprints to CRL LDAP URLs, directory names and
 * HTTP URLs, and back again, and persists them with Java serialization to the file named by
 * TrustEnv.cRLFile. Because the tables are static, constructing an instance resets them for every
 * user of the class. load and store must read and write the tables in the same order, or tables
 * would silently swap, since every cast is to Hashtable.
 */
package iaik.apps.trustmanager.crl;

import iaik.apps.trustmanager.api.TrustEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class CRLDictionary {

  // mappings between issuer fingerprints and LDAP-url/dn/HTTP-url, in both directions
  public static Hashtable table_LDAP_issuer;

  public static Hashtable table_DN_issuer;

  public static Hashtable table_HTTP_issuer;

  public static Hashtable table_issuer_LDAP;

  public static Hashtable table_issuer_HTTP;

  public static Hashtable table_issuer_DN;

  public CRLDictionary () {
    table_LDAP_issuer = new Hashtable();
    table_DN_issuer = new Hashtable();
    table_HTTP_issuer = new Hashtable();
    table_issuer_LDAP = new Hashtable();
    table_issuer_HTTP = new Hashtable();
    table_issuer_DN = new Hashtable();
  }

  /**
   * A missing file surfaces as the IOException from opening the stream, and a class that cannot be
   * resolved during deserialization is also reported as IOException.
   */
  public void load () throws IOException {
    FileInputStream fis = new FileInputStream(new File(TrustEnv.cRLFile));
    try {
      ObjectInputStream ois = new ObjectInputStream(fis);
      table_LDAP_issuer = (Hashtable) ois.readObject();
      table_DN_issuer = (Hashtable) ois.readObject();
      table_HTTP_issuer = (Hashtable) ois.readObject();
      table_issuer_LDAP = (Hashtable) ois.readObject();
      table_issuer_HTTP = (Hashtable) ois.readObject();
      table_issuer_DN = (Hashtable) ois.readObject();
    }
    catch (ClassNotFoundException cnfe) {
      throw new IOException("Cannot innitialize CRLManager. ");
    }
    finally {
      fis.close();
    }
  }

  public void store () throws IOException {
    String backupFileName = TrustEnv.cRLFile;
    // Replaces the last character of the file name with '~', so crl.dat becomes crl.da~. The
    // current file is renamed to that backup before being rewritten.
    backupFileName = backupFileName.substring(0, backupFileName.length()-1);
    backupFileName = backupFileName.concat("~");
    File backupFile = new File(backupFileName);
    backupFile.delete();
    File cRLFile = new File(TrustEnv.cRLFile);
    cRLFile.renameTo(backupFile);

    // The tables are written in the order load reads them back.
    FileOutputStream fos = new FileOutputStream(cRLFile);
    try {
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(table_LDAP_issuer);
      oos.writeObject(table_DN_issuer);
      oos.writeObject(table_HTTP_issuer);
      oos.writeObject(table_issuer_LDAP);
      oos.writeObject(table_issuer_HTTP);
      oos.writeObject(table_issuer_DN);
      oos.flush();
    }
    finally {
      fos.close();
    }
  }
}
