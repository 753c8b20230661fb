package alvitor.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDAPTest {

  /**
   * The three settings are read under the hidden key "", so the file is the one line
   * "=port"; every JNDI key the context is built with is "" too, so the factory and the server's
   * URL come as the standard java.naming.* system properties. The hidden-named attributes stay
   * unread; the extension names are read, those the entry lacks skipped.
   */
  @Test
  void loadsConfigAndReadsPerson(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("ldap.properties");
    Files.writeString(f, "=389\n");
    Vector names = new Vector(List.of("cn", "title", "mail", "sn"));
    LDAP ldap = new LDAP(f.toString(), names);
    try (TestPki.Ldap server = new TestPki.Ldap(null)) {
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      System.setProperty(Context.PROVIDER_URL, server.url());
      ldap.createContext(new Enviroment());
      CTPerson person = ldap.getCTPerson(TestPki.ALICE_DN);
      assertEquals(List.of("Alice Smith", TestPki.MAIL, "Smith"), person.getExtensions());
      assertNull(person.getUserCertificate());
      assertThrows(NameNotFoundException.class, () -> ldap.getCTPerson("cn=Nobody,o=Test,c=AT"));
    } finally {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
      System.clearProperty(Context.PROVIDER_URL);
    }
    new LDAP(f.toString());
  }

  /**
   * The error path of loading the settings: a file with the settings under readable names still lacks the first
   * setting (read under ""): both constructors give LDAPException 0.
   */
  @Test
  void loadConfigWithoutTheSettingGivesErrorNumber(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("ldap.properties");
    Files.writeString(f, "java.naming.factory.initial=com.sun.jndi.ldap.LdapCtxFactory\n"
        + "java.naming.provider.url=ldap://127.0.0.1:\nport=389\n");
    LDAPException e = assertThrows(LDAPException.class, () -> new LDAP(f.toString()));
    assertEquals(LDAPException.NO_INITIAL_CONTEXT_FACTORY, e.getErrorNumber());
    Vector names = new Vector();
    names.add("x");
    e = assertThrows(LDAPException.class, () -> new LDAP(f.toString(), names));
    assertEquals(LDAPException.NO_INITIAL_CONTEXT_FACTORY, e.getErrorNumber());
    assertThrows(FileNotFoundException.class, () -> new LDAP(dir.resolve("none").toString()));
  }
}
