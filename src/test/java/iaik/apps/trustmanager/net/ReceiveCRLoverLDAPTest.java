/*
 * Runs ReceiveCRLoverLDAP for three entries of a test directory that holds a CRL: the CA entry, a
 * DN that does not exist, and an existing entry without a CRL.
 */
package iaik.apps.trustmanager.net;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.x509.X509CRL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Fetching a CRL from one LDAP entry. */
@Timeout(30)
class ReceiveCRLoverLDAPTest {

  @Test
  void fetchesCrlAndReportsMissingEntryOrCrl() throws Exception {
    X509CRL crl = TestPki.pki().crl(true);
    try (TestPki.Ldap ldap = new TestPki.Ldap(crl)) {
      ReceiveCRLoverLDAP task = new ReceiveCRLoverLDAP(ldap.url(), TestPki.CA_DN);
      task.go();
      // done() is true as soon as go() returns, so here the fetch has completed inside go() with
      // no polling.
      assertTrue(task.done());
      assertNull(task.getErrorMessage());
      assertArrayEquals(crl.getEncoded(), task.getCRL().getEncoded());

      task = new ReceiveCRLoverLDAP(ldap.url(), "cn=Nobody,o=Test,c=AT");
      task.go();
      assertTrue(task.done());
      assertEquals("Cannot find cn=Nobody,o=Test,c=AT in directory " + ldap.url(), task.getErrorMessage());
      assertNull(task.getCRL());

      // This entry exists but carries no CRL attribute, which gives its own message instead of the
      // not-found one.
      task = new ReceiveCRLoverLDAP(ldap.url(), TestPki.ALICE_DN);
      task.go();
      assertEquals("Directory entry has no CRL attached. ", task.getErrorMessage());
      assertNull(task.getCRL());
    }
  }
}
