package alvitor.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDAPTest {

  /**
   * Job 1, load the configuration. The three settings are read under the hidden key "", so a
   * file with the in-memory server's factory, URL and port under readable names still lacks the
   * first setting: both constructors give LDAPException 0 (its message text is hidden, so ""),
   * which also stops createContext/getCTPerson (job 2).
   */
  @Test
  void loadConfigWithoutTheSettingGivesErrorNumber(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("ldap.properties");
    Files.writeString(f, "java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory\n"
        + "java.naming.provider.url=ldap://127.0.0.1:\nport=389\n");
    LDAPException e = assertThrows(LDAPException.class, () -> new LDAP(f.toString()));
    assertEquals(LDAPException.NO_INITIAL_CONTEXT_FACTORY, e.getErrorNumber());
    assertEquals("", e.getMessage());
    Vector names = new Vector();
    names.add("x");
    e = assertThrows(LDAPException.class, () -> new LDAP(f.toString(), names));
    assertEquals(LDAPException.NO_INITIAL_CONTEXT_FACTORY, e.getErrorNumber());
    assertThrows(FileNotFoundException.class, () -> new LDAP(dir.resolve("none").toString()));
  }
}
