package iaik.apps.trustmanager.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.ldap.LdapCrlFixture;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 9 of issue 7: an LDAP certificate repository. */
@Timeout(30)
class LDAPInterfaceTest {

  private static X509Certificate person(String cn, int serial, String mail) throws Exception {
    LdapCrlFixture p = LdapCrlFixture.pki();
    return new X509Certificate(LdapCrlFixture.cert(new X500Principal("CN=Test CA,O=Test,C=AT"), p.caKeys,
        new X500Principal("CN=" + cn + ",OU=Lab,O=Test,C=AT"), p.eeKeys, BigInteger.valueOf(serial), false,
        KeyUsage.digitalSignature, mail));
  }

  @Test
  void repositoryJobs() throws Exception {
    LdapCrlFixture p = LdapCrlFixture.pki();
    byte[] crl = p.crl(true);
    X509Certificate ee = new X509Certificate(p.ee);
    X509Certificate carol7 = person("Carol Jones", 7, "carol@example.org");
    X509Certificate carol8 = person("Carol Jones", 8, "carol@example.org");
    X509Certificate dave = person("Dave Brown", 9, null);
    try (LdapCrlFixture.Ldap ldap = new LdapCrlFixture.Ldap(p, crl)) {
      LDAPInterface li = new LDAPInterface();
      assertThrows(ConfigurationException.class, () -> li.putCert(carol7));
      li.init(ldap.url(), "o=Test,c=AT", null, null, "3");

      li.putCert(carol7);
      assertNotNull(ldap.server.getEntry("cn=Carol Jones---id-7,ou=Lab,o=Test,c=AT"));
      li.putCertChain(new X509Certificate[] {carol8, ee});
      assertNotNull(ldap.server.getEntry("cn=Carol Jones---id-8,ou=Lab,o=Test,c=AT"));
      assertNotNull(ldap.server.getEntry("cn=Alice Smith---id-42,ou=Dev,o=Test,c=AT"));
      assertEquals(Set.of(carol7, carol8), Set.of(li.getCertbyEmail("carol@example.org", false)));
      assertEquals(List.of(ee, ee), List.of(li.getCertbyCN("Alice Smith", false)));   // directory entry and leaf
      assertNull(li.getCertbyEmail("nobody@example.org", false));

      li.putUserCert(dave, true);
      assertNotNull(ldap.server.getEntry("cn=Dave Brown,o=Test,c=AT").getAttribute("userSMIMECertificate;binary"));
      assertEquals(List.of(dave), List.of(li.getCertbyCN("Dave Brown", true)));

      X509CRL[] crls = li.getCRLbyCN("Test CA");
      assertArrayEquals(crl, crls[0].getEncoded());
      // getCRL finds entries by (certificateRevocationList=*): a server keeps ;binary values under
      // the plain type (RFC 4522), the in-memory server does not, so the plain value is added
      ldap.server.modify(LdapCrlFixture.CA_DN, new Modification(ModificationType.ADD, "certificateRevocationList", crl));
      assertArrayEquals(crl, li.getCRL()[0].getEncoded());

      li.removeCert(carol7);
      assertNull(ldap.server.getEntry("cn=Carol Jones---id-7,ou=Lab,o=Test,c=AT"));
      assertNotNull(ldap.server.getEntry("ou=Lab,o=Test,c=AT"));
      li.removeCert(carol8);
      assertNull(ldap.server.getEntry("ou=Lab,o=Test,c=AT"), "empty parent left");
      li.close();
    }
  }

  /** getCert reads the S/MIME certificates of all entries below the search base. */
  @Test
  void getCertReadsSmimeCertificates() throws Exception {
    LdapCrlFixture p = LdapCrlFixture.pki();
    X509Certificate dave = person("Dave Brown", 9, null);
    try (LdapCrlFixture.Ldap ldap = new LdapCrlFixture.Ldap(p, null, "dc=com")) {
      ldap.server.add("dn: dc=com", "objectClass: top", "objectClass: domain", "dc: com");
      ldap.server.add("dn: dc=verisign,dc=com", "objectClass: top", "objectClass: domain", "dc: verisign");
      LDAPInterface li = new LDAPInterface();
      li.init(ldap.url(), "o=Test,c=AT", null, null, null);
      li.putUserCert(dave, true);
      assertEquals(List.of(dave), List.of(li.getCert()));
    }
  }
}
