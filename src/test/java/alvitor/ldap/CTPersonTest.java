/*
 * Checks CTPerson's DER-decoding setters for a user certificate and a CRL against a TestPki
 * hierarchy, and checks what clone copies. The decoded objects must encode back to the same bytes.
 * Giving a CRL to the certificate setter, or a certificate to the CRL setter, throws the matching
 * checked exception.
 */
package alvitor.ldap;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class CTPersonTest {

  /** The certificate and CRL setters decode DER; bytes that are neither are refused. */
  @Test
  void settersDecodeDer() throws Exception {
    TestPki p = TestPki.pki();
    byte[] ee = p.ee.getEncoded(), crl = p.crl(true).getEncoded();
    CTPerson person = new CTPerson();
    person.setUserCertificate(ee);
    person.setCertificateRevocationList(crl);
    assertArrayEquals(ee, person.getUserCertificate().getEncoded());
    assertEquals(p.ee.getSerialNumber(), person.getUserCertificate().getSerialNumber());
    assertArrayEquals(crl, person.getCertificateRevocationList().getEncoded());
    assertThrows(CertificateException.class, () -> person.setUserCertificate(crl));
    assertThrows(CRLException.class, () -> person.setCertificateRevocationList(ee));
  }

  /** clone gives an equal, separate person. */
  @Test
  void cloneIsEqualAndSeparate() throws Exception {
    CTPerson person = new CTPerson();
    person.setCommonName("Alice Smith");
    person.setUserCertificate(TestPki.pki().ee.getEncoded());
    CTPerson copy = (CTPerson) person.clone();
    assertNotSame(person, copy);
    // The copy shares the same certificate object, while setCommonName on the copy leaves the
    // original's name unchanged.
    assertSame(person.getUserCertificate(), copy.getUserCertificate());
    copy.setCommonName("Bob");
    assertEquals("Alice Smith", person.getCommonName());
  }
}
