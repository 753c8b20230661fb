package alvitor.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class CTPersonTest {

  /** Job 3: the certificate and CRL setters decode DER; bytes that are neither are refused. */
  @Test
  void settersDecodeDer() throws Exception {
    LdapCrlFixture p = LdapCrlFixture.pki();
    byte[] crl = p.crl(true);
    CTPerson person = new CTPerson();
    person.setUserCertificate(p.ee);
    person.setCertificateRevocationList(crl);
    assertArrayEquals(p.ee, person.getUserCertificate().getEncoded());
    assertEquals(42, person.getUserCertificate().getSerialNumber().intValue());
    assertArrayEquals(crl, person.getCertificateRevocationList().getEncoded());
    assertThrows(CertificateException.class, () -> person.setUserCertificate(crl));
    assertThrows(CRLException.class, () -> person.setCertificateRevocationList(p.ee));
  }

  /**
   * Job 3: clone gives an equal, separate person; the password is read back as the password,
   * not as the user certificate.
   */
  @Test
  void cloneIsEqualAndSeparate() throws Exception {
    CTPerson person = new CTPerson();
    person.setCommonName("Alice Smith");
    person.setMail(LdapCrlFixture.MAIL);
    person.setUserPassword("pw");
    person.setUserCertificate(LdapCrlFixture.pki().ee);
    CTPerson copy = (CTPerson) person.clone();
    assertNotSame(person, copy);
    assertEquals("Alice Smith", copy.getCommonName());
    assertEquals(LdapCrlFixture.MAIL, copy.getMail());
    assertEquals("pw", copy.getUserPassword());
    assertSame(person.getUserCertificate(), copy.getUserCertificate());
    copy.setCommonName("Bob");
    assertEquals("Alice Smith", person.getCommonName());
  }
}
