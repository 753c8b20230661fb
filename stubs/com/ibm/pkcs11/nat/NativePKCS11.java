// Stand-in for the vendor class com.ibm.pkcs11.nat.NativePKCS11: only the members this project calls.
// It stands in for a PKCS#11 device: instead of loading a native library it reads the properties
// file at the given path (slots, which of them hold a token, the token's facts and PINs; see
// stubs/token.properties) and keeps the tokens in memory for the life of the JVM.
package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The in-memory PKCS#11 module described by a properties file. */
public class NativePKCS11 extends PKCS11 {
  // one module per file, so a second load sees the same tokens and objects
  private static final Map<String, NativePKCS11> loaded = new HashMap<>();

  private final Properties props = new Properties();
  private final PKCS11Slot[] slots;

  public NativePKCS11(String libraryPath) throws PKCS11Exception {
    NativePKCS11 known;
    try (InputStream in = new FileInputStream(libraryPath)) {
      props.load(in);
      synchronized (loaded) {
        known = loaded.putIfAbsent(new File(libraryPath).getCanonicalPath(), this);
      }
    } catch (IOException e) {
      throw new PKCS11Exception("CKR_GENERAL_ERROR: " + e);
    }
    if (known != null) {
      slots = known.slots;
    } else {
      slots = new PKCS11Slot[Integer.parseInt(props.getProperty("slots", "0").trim())];
      for (int i = 0; i < slots.length; i++)
        slots[i] = new PKCS11Slot(props, i);
    }
  }

  private String p(String key) {
    return props.getProperty("library." + key, "");
  }

  public PKCS11Info getInfo() throws PKCS11Exception {
    return new PKCS11Info(p("description"), p("manufacturer"), PKCS11Slot.version(p("cryptokiVersion")),
        PKCS11Slot.version(p("version")));
  }

  public PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception {
    List<PKCS11Slot> list = new ArrayList<>();
    for (PKCS11Slot s : slots)
      if (!tokenPresent || s.getInfo().tokenPresent())
        list.add(s);
    return list.toArray(new PKCS11Slot[0]);
  }
}
