package iaik.apps.trustmanager.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.util.List;
import java.util.Set;

import javax.naming.ConfigurationException;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** LDAPInterface: an LDAP certificate repository. */
@Timeout(30)
class LDAPInterfaceTest {

  private static X509Certificate person(String cn, String mail) throws Exception {
    TestPki p = TestPki.pki();
    return TestPki.cert("CN=" + cn + ",OU=Lab,O=Test,C=AT", p.eeKeys.getPublic(), p.ca, p.caKeys.getPrivate(), TestPki.DS, false, mail);
  }

  /** The entry putCert makes: the last common name with "---id-" and the serial. */
  private static String entry(String cn, X509Certificate cert, String parent) {
    return "cn=" + cn + "---id-" + cert.getSerialNumber() + "," + parent;
  }

  @Test
  void putsSearchesAndRemovesCertificates() throws Exception {
    X509CRL crl = TestPki.pki().crl(true);
    X509Certificate ee = TestPki.pki().ee;
    X509Certificate carol7 = person("Carol Jones", "carol@example.org");
    X509Certificate carol8 = person("Carol Jones", "carol@example.org");
    X509Certificate dave = person("Dave Brown", null);
    try (TestPki.Ldap ldap = new TestPki.Ldap(crl)) {
      LDAPInterface li = new LDAPInterface();
      assertThrows(ConfigurationException.class, () -> li.putCert(carol7));
      li.init(ldap.url(), "o=Test,c=AT", null, null, "3");

      li.putCert(carol7);
      assertNotNull(ldap.server.getEntry(entry("Carol Jones", carol7, "ou=Lab,o=Test,c=AT")));
      li.putCertChain(new X509Certificate[] {carol8, ee});
      assertNotNull(ldap.server.getEntry(entry("Carol Jones", carol8, "ou=Lab,o=Test,c=AT")));
      assertNotNull(ldap.server.getEntry(entry("Alice Smith", ee, "ou=Dev,o=Test,c=AT")));
      assertEquals(Set.of(carol7, carol8), Set.of(li.getCertbyEmail("carol@example.org", false)));
      assertEquals(List.of(ee, ee), List.of(li.getCertbyCN("Alice Smith", false)));   // directory entry and leaf
      assertNull(li.getCertbyEmail("nobody@example.org", false));

      li.putUserCert(dave, true);
      assertNotNull(ldap.server.getEntry("cn=Dave Brown,o=Test,c=AT").getAttribute("userSMIMECertificate;binary"));
      assertEquals(List.of(dave), List.of(li.getCertbyCN("Dave Brown", true)));

      X509CRL[] crls = li.getCRLbyCN("Test CA");
      assertArrayEquals(crl.getEncoded(), crls[0].getEncoded());
      // getCRL finds entries by (certificateRevocationList=*): a server keeps ;binary values under
      // the plain type (RFC 4522), the in-memory server does not, so the plain value is added
      ldap.server.modify(TestPki.CA_DN, new Modification(ModificationType.ADD, "certificateRevocationList", crl.getEncoded()));
      assertArrayEquals(crl.getEncoded(), li.getCRL()[0].getEncoded());

      li.removeCert(carol7);
      assertNull(ldap.server.getEntry(entry("Carol Jones", carol7, "ou=Lab,o=Test,c=AT")));
      assertNotNull(ldap.server.getEntry("ou=Lab,o=Test,c=AT"));
      li.removeCert(carol8);
      assertNull(ldap.server.getEntry("ou=Lab,o=Test,c=AT"), "empty parent left");
      li.close();
    }
  }

  /** A matching entry without the attribute asked for (the fixture's person has no CRL and no S/MIME certificate). */
  @Test
  void searchesPassOverEntriesWithoutTheAttribute() throws Exception {
    try (TestPki.Ldap ldap = new TestPki.Ldap(null)) {
      LDAPInterface li = new LDAPInterface();
      li.init(ldap.url(), "o=Test,c=AT", null, null, null);
      assertNull(li.getCRLbyCN("Alice Smith"));
      assertNull(li.getCertbyEmail(TestPki.MAIL, true));
      assertNull(li.getCertbyCN("Alice Smith", true));
    }
  }

  /** Subject values with a comma or a slash are one level each, for putCert as for removeCert. */
  @Test
  void putCertKeepsSubjectValuesWhole() throws Exception {
    TestPki p = TestPki.pki();
    X509Certificate eve = TestPki.cert("CN=Adams\\, Eve (R/D),OU=R/D,O=Foo\\, Inc.,C=AT", p.eeKeys.getPublic(), p.ca, p.caKeys.getPrivate(), TestPki.DS, false, null);
    try (TestPki.Ldap ldap = new TestPki.Ldap(null)) {
      LDAPInterface li = new LDAPInterface();
      li.init(ldap.url(), "o=Test,c=AT", null, null, null);
      li.putCert(eve);
      li.putCert(eve);   // finds the entries it made and changes nothing
      assertNotNull(ldap.server.getEntry(entry("Adams\\, Eve (R/D)", eve, "ou=R/D,o=Foo\\, Inc.,c=AT")));
      li.removeCert(eve);
      assertNull(ldap.server.getEntry("o=Foo\\, Inc.,c=AT"));
    }
  }

  /** A common name with a comma is one RDN value. */
  @Test
  void putUserCertKeepsTheCommonNameWhole() throws Exception {
    X509Certificate eve = person("Adams\\, Eve", null);
    try (TestPki.Ldap ldap = new TestPki.Ldap(null)) {
      LDAPInterface li = new LDAPInterface();
      li.init(ldap.url(), "o=Test,c=AT", null, null, null);
      li.putUserCert(eve, false);
      assertNotNull(ldap.server.getEntry("cn=Adams\\, Eve,o=Test,c=AT"));
    }
  }

  /** getCert reads the S/MIME certificates of all entries below the search base. */
  @Test
  void getCertReadsSmimeCertificates() throws Exception {
    X509Certificate dave = person("Dave Brown", null);
    try (TestPki.Ldap ldap = new TestPki.Ldap(null, "dc=com")) {
      ldap.server.add("dn: dc=com", "objectClass: top", "objectClass: domain", "dc: com");
      ldap.server.add("dn: dc=verisign,dc=com", "objectClass: top", "objectClass: domain", "dc: verisign");
      LDAPInterface li = new LDAPInterface();
      li.init(ldap.url(), "o=Test,c=AT", null, null, null);
      li.putUserCert(dave, true);
      assertEquals(List.of(dave), List.of(li.getCert()));
    }
  }
}
