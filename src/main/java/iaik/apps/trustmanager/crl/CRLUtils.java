package iaik.apps.trustmanager.crl;

import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.IA5String;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;

/**
 *  This class contains miscellaneous utility methods for CRL processing.
 */
public class CRLUtils {

  private static final boolean DEBUG = false;

  /**
   * Get the distribution point of the CRL.
   * @param cert The certificate containing the extension.
   * @return The CRLDistributionPoint.
   */
  public static CRLDistributionPoint getCertificatesCRLDistributionPoint (
      X509Certificate cert) {

    CRLDistributionPoints extension = null;

    try {
      extension = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
    }

    catch (X509ExtensionInitException ie) {}

    if (extension == null) {
      return null;
    }

    Enumeration distributionPoints = extension.getDistributionPoints();

    DistributionPoint distributionPoint = (DistributionPoint)  distributionPoints.nextElement();
    if (distributionPoints.hasMoreElements()) {
      // only the first distribution point is processed
    }

    // -1 means no reason flags. Any other value makes the certificate unusable here.
    int reasonFlags = distributionPoint.getReasonFlags();
    if (reasonFlags != -1) {
      throw new InternalErrorException("The certificate's CRL distribution point extension uses ReasonFlags which can't be processed by Trustmanager. " +
          "Please reject the certificate and contact http://www.support.example ");
    }

    CRLDistributionPoint cRLDistributionPoint = new CRLDistributionPoint();

    GeneralNames cRLIssuers = (GeneralNames) distributionPoint.getCrlIssuer();
    if (cRLIssuers != null) {
      Enumeration cRLIssuerNames = cRLIssuers.getNames();

      GeneralName cRLIssuer = (GeneralName) cRLIssuerNames.nextElement();
      if (cRLIssuerNames.hasMoreElements()) {
        // only the first CRL issuer is processed
      }
      Name cRLIssuerDN = (Name) cRLIssuer.getName();
      cRLDistributionPoint.issuer = cRLIssuerDN;
    }

    try {

      // The tag of the first component selects how it is read: directoryName gives the DN,
      // uniformResourceIdentifier gives the HTTP URL. A URI may arrive as OCTET_STRING or as
      // IA5String.
      ASN1Type asn1Type = distributionPoint.getDistributionPointName();
      if (asn1Type == null) {
        return cRLDistributionPoint;
      }
      SEQUENCE sequence = (SEQUENCE) asn1Type.toASN1Object();
      CON_SPEC con_spec = (CON_SPEC) ((ConstructedType) sequence).getComponentAt(0);
      int tag = con_spec.getAsnType().getTag();
      ASN1Object asn1Object = ((ConstructedType) con_spec).getComponentAt(0);

      if (tag  == GeneralName.directoryName) {
        Name distName = new Name(asn1Object);
        cRLDistributionPoint.dN = distName.toString();
      }
      else if (tag ==  GeneralName.uniformResourceIdentifier) {
        if (asn1Object instanceof OCTET_STRING) {
          cRLDistributionPoint.hTTP_URL =  new String((byte []) ((OCTET_STRING) asn1Object).getValue());
        }
        else if (asn1Object instanceof IA5String) {
          cRLDistributionPoint.hTTP_URL =  ((IA5String) asn1Object).toString();
        }
      }
    }
    catch (CodingException ce) {
      return null;
    }
    return cRLDistributionPoint;
  }

  /**
   *  Create a fingerprint from the issuer's dn.
   *
   *  @param  issuer  The CRL issuer.
   *  @return         The fingerprint.
   */
  public static String makeIssuerFingerprint (Name issuer) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5", "IAIK");
      String fp = TrustmanagerUtils.Base16Encode(md.digest(issuer.getEncoded()));
      return fp;
    }
    catch (Exception e) {
      throw new InternalErrorException(e.getMessage());
    }
  }

  /**
   *  Checks whether the specified CRL is still up to date, i.e. whether its next
   *  update lies after the current trusted time.
   *
   *  @param  crl          The CRL.
   *  @return              True if the CRL is up to date, false otherwise.
   */
  public static boolean isUptoDate (X509CRL crl) {

    Date crlDate = crl.getNextUpdate();
    Date currentDate = TrustedTime.getCurrentTime();

    if (currentDate.getTime() < crlDate.getTime()) {
      return true;
    }
    return false;
  }
}
