/*
 * Builds certificates under a fresh TestPki CA with a chosen cRLDistributionPoints extension and
 * checks what CRLUtils reads out of them. A URI name lands in hTTP_URL, a directory name lands in
 * dN, and a point with only a CRL issuer fills issuer. A point carrying reason flags raises
 * InternalErrorException, and a certificate without the extension gives null. It also checks that
 * the issuer fingerprint is the upper-case hex MD5 of the encoded subject, and that isUptoDate
 * follows a CRL's nextUpdate.
 */
package iaik.apps.trustmanager.crl;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.Security;
import java.util.Date;
import java.util.HexFormat;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.junit.jupiter.api.Test;

/** Reading a CRL distribution point out of a certificate; fingerprint and freshness. */
class CRLUtilsTest {

  /**
   * Issues one certificate whose extension holds a single distribution point. Its full name is the
   * given name, its reasons are optional and it has no CRL issuer. Key usage 0 and no e-mail are
   * passed.
   */
  private static X509Certificate withDistributionPoint(GeneralName name, ReasonFlags reasons) throws Exception {
    TestPki p = TestPki.pki();
    return TestPki.cert("CN=Dan,O=Test,C=AT", p.eeKeys.getPublic(), p.ca, p.caKeys.getPrivate(), 0, false, null,
        Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(
            new DistributionPoint[] {new DistributionPoint(new DistributionPointName(new GeneralNames(name)), reasons, null)})));
  }

  @Test
  void distributionPointOfCertificate() throws Exception {
    CRLDistributionPoint d = CRLUtils.getCertificatesCRLDistributionPoint(withDistributionPoint(
        new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8080/ca.crl"), null));
    // A URI name fills hTTP_URL and leaves dN null.
    assertEquals("http://127.0.0.1:8080/ca.crl", d.hTTP_URL);
    assertNull(d.dN);

    d = CRLUtils.getCertificatesCRLDistributionPoint(withDistributionPoint(
        new GeneralName(new X500Name("CN=Test CA,O=Test,C=AT")), null));
    // A directory name fills dN instead, and hTTP_URL stays null.
    assertNull(d.hTTP_URL);
    assertNotNull(d.dN);
    assertTrue(d.dN.contains("Test CA"), d.dN);

    X509Certificate flagged = withDistributionPoint(
        new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8080/ca.crl"),
        new ReasonFlags(ReasonFlags.keyCompromise));
    // Reason flags on the point make the read fail, and the fixture's plain end entity has no
    // distribution point at all.
    assertThrows(InternalErrorException.class, () -> CRLUtils.getCertificatesCRLDistributionPoint(flagged));
    assertNull(CRLUtils.getCertificatesCRLDistributionPoint(TestPki.pki().ee));
  }

  @Test
  void distributionPointWithCrlIssuerOnly() throws Exception {
    TestPki p = TestPki.pki();
    GeneralNames issuer = new GeneralNames(new GeneralName(new X500Name("CN=Test CA,O=Test,C=AT")));
    // The point has neither a name nor reasons, only cRLIssuer, which is read into the issuer
    // field.
    X509Certificate cert = TestPki.cert("CN=Dan,O=Test,C=AT", p.eeKeys.getPublic(), p.ca, p.caKeys.getPrivate(), 0, false, null,
        Extension.create(Extension.cRLDistributionPoints, false, new CRLDistPoint(
            new DistributionPoint[] {new DistributionPoint(null, null, issuer)})));
    CRLDistributionPoint d = CRLUtils.getCertificatesCRLDistributionPoint(cert);
    assertTrue(d.issuer.toString().contains("Test CA"), String.valueOf(d.issuer));
    assertNull(d.hTTP_URL);
  }

  @Test
  void fingerprintAndFreshness() throws Exception {
    Security.addProvider(new IAIK());
    TrustedTime.init(null, null);
    TestPki p = TestPki.pki();
    X509Certificate ca = p.ca;
    // The MD5 of the DER subject, written as upper-case hex (32 characters), must equal the
    // fingerprint taken from the subject Name.
    byte[] md5 = MessageDigest.getInstance("MD5").digest(ca.getSubjectX500Principal().getEncoded());
    assertEquals(HexFormat.of().withUpperCase().formatHex(md5), CRLUtils.makeIssuerFingerprint((Name) ca.getSubjectDN()));
    long now = System.currentTimeMillis();
    // A nextUpdate one hour ahead counts as up to date, and one a second in the past does not.
    assertTrue(CRLUtils.isUptoDate(TestPki.crl(ca, p.caKeys.getPrivate(), new Date(now + TestPki.HOUR))));
    assertFalse(CRLUtils.isUptoDate(TestPki.crl(ca, p.caKeys.getPrivate(), new Date(now - 1000))));
  }
}
