/*
 * Builds a three-level chain once for all tests: a root, an intermediate CA and an end entity. It
 * then checks TrustmanagerUtils file export and import by file extension, chain ordering and
 * verification, CA detection, key and name descriptions, and LDAP URL parsing, as well as
 * X500Utils attribute extraction. getObjectType takes no argument and is asserted right after each
 * parseImportFile call, so it describes the last file parsed; keep that call order when changing
 * these tests.
 */
package iaik.apps.trustmanager.utils;

import static org.junit.jupiter.api.Assertions.*;

import alvitor.TestPki;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file and certificate utilities of TrustmanagerUtils and X500Utils. */
class TrustmanagerUtilsTest {

  @TempDir Path dir;

  static KeyPair rootKp, interKp;
  static X509Certificate root, inter, ee;

  @BeforeAll
  static void certs() throws Exception {
    // Registered before any certificate or CRL is created below.
    Security.addProvider(new IAIK());
    rootKp = TestPki.rsa(); interKp = TestPki.rsa();
    root = TestPki.root("CN=Root,O=Test,C=AT", rootKp);
    // The intermediate is a CA with keyCertSign, signed by the root; the end entity has
    // digitalSignature, is no CA, and has a second email address as its last argument.
    inter = TestPki.cert("CN=Inter,OU=CA,O=Test,C=AT", interKp.getPublic(), root, rootKp.getPrivate(), KeyUsage.keyCertSign, true, null);
    ee = TestPki.cert("CN=Alice B Smith,EMAILADDRESS=Alice@Example.org,OU=Dev,O=Test,L=Graz,C=AT", TestPki.rsa().getPublic(),
        inter, interKp.getPrivate(), KeyUsage.digitalSignature, false, "alice2@example.org");
  }

  /**
   * Writes obj in the given type to a file named name in the temp directory, then parses that file
   * back.
   */
  private Object roundTrip(Object obj, String name, int type) throws Exception {
    File f = dir.resolve(name).toFile();
    TrustmanagerUtils.exportFile(obj, f, type);
    return TrustmanagerUtils.parseImportFile(f);
  }

  @Test
  void exportAndParseImportFile() throws Exception {
    // The file extension selects the format; each one must come back as a one-element certificate
    // array with type CERTARRAY, even though a single certificate was exported.
    for (String name : new String[] {"x.der", "x.cer", "x.pem", "x.b64", "x.p7b"}) {
      Object back = roundTrip(ee, name, TrustmanagerUtils.CERT);
      assertEquals(List.of(ee), Arrays.asList((X509Certificate[]) back), name);
      assertEquals(TrustmanagerUtils.CERTARRAY, TrustmanagerUtils.getObjectType(), name);
    }
    assertTrue(new String(Files.readAllBytes(dir.resolve("x.pem"))).startsWith("-----BEGIN"));
    Object chain = roundTrip(new X509Certificate[] {ee, inter, root}, "c.p7c", TrustmanagerUtils.CERTARRAY);
    assertEquals(List.of(ee, inter, root), Arrays.asList((X509Certificate[]) chain));

    // A CRL from the root that expires one day from now.
    X509CRL crl = TestPki.crl(root, rootKp.getPrivate(), new Date(System.currentTimeMillis() + TestPki.DAY));
    Files.write(dir.resolve("r.der"), crl.getEncoded());
    assertEquals(crl, TrustmanagerUtils.parseImportFile(dir.resolve("r.der").toFile()));
    assertEquals(TrustmanagerUtils.CRL, TrustmanagerUtils.getObjectType());

    try (FileOutputStream out = new FileOutputStream(dir.resolve("k.pfx").toFile())) {
      TestPki.pki().p12().writeTo(out);
    }
    assertTrue(TrustmanagerUtils.parseImportFile(dir.resolve("k.pfx").toFile()) instanceof PKCS12);
    assertEquals(TrustmanagerUtils.PKCS12, TrustmanagerUtils.getObjectType());

    Files.write(dir.resolve("junk.pem"), "no certificate".getBytes());
    // A file that decodes as nothing gives null and the type NOTDECODEABLE, not an exception.
    assertNull(TrustmanagerUtils.parseImportFile(dir.resolve("junk.pem").toFile()));
    assertEquals(TrustmanagerUtils.NOTDECODEABLE, TrustmanagerUtils.getObjectType());
  }

  @Test
  void chainsAndCertificateKinds() throws Exception {
    // true orders from the root down and false from the end entity up, whatever the input order. A
    // certificate that fits no link of the chain makes the result null.
    assertEquals(List.of(root, inter, ee), Arrays.asList(TrustmanagerUtils.arrangeCertChain(new X509Certificate[] {inter, ee, root}, true)));
    assertEquals(List.of(ee, inter, root), Arrays.asList(TrustmanagerUtils.arrangeCertChain(new X509Certificate[] {root, ee, inter}, false)));
    X509Certificate stranger = TestPki.root("CN=Stranger", TestPki.rsa());
    assertNull(TrustmanagerUtils.arrangeCertChain(new X509Certificate[] {ee, stranger, inter}, true));
    assertTrue(TrustmanagerUtils.verifyChain(new X509Certificate[] {ee, inter, root}));
    // Without the intermediate, the end entity's signature cannot be checked against the root, so
    // verification fails.
    assertFalse(TrustmanagerUtils.verifyChain(new X509Certificate[] {ee, root}));
    assertTrue(TrustmanagerUtils.isCA(root) && TrustmanagerUtils.isCA(inter));
    assertFalse(TrustmanagerUtils.isCA(ee));
    assertTrue(TrustmanagerUtils.isRootCA(root));
    assertFalse(TrustmanagerUtils.isRootCA(inter));
    // The expected 1024 bits is the size of the keys TestPki.rsa makes.
    assertEquals("RSA, 1024 bit", TrustmanagerUtils.getKeyAlgorithm(ee));
    assertEquals(1, TrustmanagerUtils.getExtKeyUsage(ee));
    // The name is the CN followed by the email addresses in lower case: the one from the subject
    // DN first, then the extra one.
    assertEquals("Alice B Smith, alice@example.org, alice2@example.org", TrustmanagerUtils.getCertificateName(ee));
  }

  @Test
  void parseLDAPURL() throws Exception {
    // Leading blanks are dropped. The port defaults to 389 and the base to "" when the URL lacks
    // them, and a scheme other than ldap throws.
    assertArrayEquals(new String[] {"ldap://h", "636", "o=x,c=at"}, TrustmanagerUtils.parseLDAPURL(" ldap://h:636/o=x,c=at"));
    assertArrayEquals(new String[] {"ldap://h", "389", ""}, TrustmanagerUtils.parseLDAPURL("ldap://h"));
    assertArrayEquals(new String[] {"ldap://h", "389", "o=x"}, TrustmanagerUtils.parseLDAPURL("ldap://h/o=x"));
    assertThrows(TrustmanagerException.class, () -> TrustmanagerUtils.parseLDAPURL("http://h/"));
  }

  @Test
  void x500Names() throws Exception {
    assertArrayEquals(new String[] {"Alice B Smith"}, X500Utils.getCommonName(ee));
    assertArrayEquals(new String[] {"alice@example.org", "alice2@example.org"}, X500Utils.getEMail(ee));
    assertArrayEquals(new String[] {"Test"}, X500Utils.getOrganization(ee));
    assertArrayEquals(new String[] {"Dev"}, X500Utils.getOrganizationalUnit(ee));
    assertArrayEquals(new String[] {"AT"}, X500Utils.getCountry(ee));
    assertArrayEquals(new String[] {"Graz"}, X500Utils.getLocality(ee));
    // Outer blanks are trimmed, and the split happens at the last blank: "Alice B Smith" gives
    // "Alice B" and "Smith"; a single word gives "" and the word.
    assertArrayEquals(new String[] {"Alice B", "Smith"}, X500Utils.splitCommonName(" Alice B Smith "));
    // The RDNs come out from country to email, the reverse of the order in the DN string, and the
    // email keeps its original case here.
    assertEquals(List.of("Country: AT", "Locality: Graz", "Organization: Test", "Organizational Unit: Dev",
        "Common Name: Alice B Smith", "Email: Alice@Example.org"), Arrays.asList(X500Utils.parseRDN((Name) ee.getSubjectDN())));
  }

  @Test
  void splitCommonName_singleWord() {
    assertArrayEquals(new String[] {"", "Alice"}, X500Utils.splitCommonName(" Alice "));
  }
}
