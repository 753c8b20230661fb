package iaik.apps.trustmanager.net;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.ldap.LdapCrlFixture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 5 of issue 7: fetching a CRL from one LDAP entry. */
@Timeout(30)
class ReceiveCRLoverLDAPTest {

  @Test
  void fetchesCrlAndReportsMissingEntryOrCrl() throws Exception {
    LdapCrlFixture p = LdapCrlFixture.pki();
    byte[] crl = p.crl(true);
    try (LdapCrlFixture.Ldap ldap = new LdapCrlFixture.Ldap(p, crl)) {
      ReceiveCRLoverLDAP task = new ReceiveCRLoverLDAP(ldap.url(), LdapCrlFixture.CA_DN);
      task.go();
      assertTrue(task.done());
      assertNull(task.getErrorMessage());
      assertArrayEquals(crl, task.getCRL().getEncoded());

      task = new ReceiveCRLoverLDAP(ldap.url(), "cn=Nobody,o=Test,c=AT");
      task.go();
      assertTrue(task.done());
      assertEquals("Cannot find cn=Nobody,o=Test,c=AT in directory " + ldap.url(), task.getErrorMessage());
      assertNull(task.getCRL());

      task = new ReceiveCRLoverLDAP(ldap.url(), LdapCrlFixture.ALICE_DN);
      task.go();
      assertEquals("Directory entry has no CRL attached. ", task.getErrorMessage());
      assertNull(task.getCRL());
    }
  }
}
