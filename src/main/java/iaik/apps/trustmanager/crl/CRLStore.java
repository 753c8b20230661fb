package iaik.apps.trustmanager.crl;

import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;
import iaik.utils.InternalErrorException;
import iaik.x509.RevokedCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 *  This class is a storage container for CRLs which controls access to the CRL
 *  storage.
 */
public class CRLStore {

  private static final boolean DEBUG = false;

  /**
   * initialized is static, so one successful init() enables every CRLStore instance.
   */
  private static boolean initialized = false;

  /**
   * Each issuer's CRL lives in cRLDirectory as "crl" + fingerprint + ".dat". The directory string
   * is joined without a separator, so it must end with one. Returns null when the file is missing
   * or unreadable.
   */
  private X509CRL readCRL (Name issuer) throws CRLException, IOException {

    String fileName = CRLUtils.makeIssuerFingerprint(issuer);
    fileName = "crl" + fileName + ".dat";
    File file = new File(TrustEnv.cRLDirectory + fileName);

    if ((file.isFile()) &&  (file.canRead())) {

      FileInputStream inStream = new FileInputStream(file);

      try {
        return new X509CRL(inStream);
      }
      catch (java.security.cert.CRLException e) {
        throw new CRLException(e.getMessage());
      }
      finally {
        inStream.close();
      }
    }
    else {
      return null;
    }
  }

  /**
   *  Initializes the CRL store and checks whether the store directory is available
   *  or not.
   *
   *  @exception  IOException If there is a problem with the CRL repository.
   */
  public void init () throws IOException {
    File file = new File(TrustEnv.cRLDirectory);
    try {
      if ((!file.isDirectory() || !file.canWrite())) {
        throw new IOException("Cannot access CRL-store's directory. ");
      }
      initialized = true;
    }
    catch (java.lang.SecurityException se) {
      throw new IOException("Cannot access CRL-store's directory. ");
    }
  }

  /**
   *  Stores the specified CRL in the CRL store.
   *
   *  @param  crl  The CRL.
   */
  public void putCRL (X509CRL crl) throws IOException {
    // Any file already present for this issuer is overwritten.
    if (!initialized) {
      throw new InternalErrorException("CRL store is not initialized. ");
    }

    Name issuer = (Name) crl.getIssuerDN();
    String fileString = CRLUtils.makeIssuerFingerprint(issuer);
    fileString = "crl" + fileString + ".dat";
    File fileName = new File(TrustEnv.cRLDirectory + fileString);

    X509CRL presentCRL = null;

    // Only when the incoming CRL's next update has already passed is the stored file read. The one
    // with the later thisUpdate is kept.
    if (fileName.exists()) {
      if (crl.getNextUpdate().getTime() < TrustedTime.getCurrentTime().getTime()) {
        FileInputStream inStream = new FileInputStream(fileName);
        try {
          presentCRL = new X509CRL(inStream);
        }
        catch (Exception ce) {
          throw new IOException("Could not read already present CRL. ");
        }
        Name presentIssuer = (Name) presentCRL.getIssuerDN();
        Date presentDate = presentCRL.getThisUpdate();
        Date date = crl.getThisUpdate();
        if (presentDate.after(date)) {
          // there is a newer CRL in the store; keep that one
          crl = presentCRL;
        }
        inStream.close();

        fileName.delete();
      }
    }

    FileOutputStream outStream = new FileOutputStream(fileName);
    crl.writeTo(outStream);
    outStream.close();
  }

  /**
   *  Checks whether the CRL repository contains a CRL issued by the specified
   *  certificate's issuer and checks if this CRL is up to date at the specified
   *  date.
   *
   *  @param     cert           The certificate.
   *  @param     date           The date for which the time of validation must
   *                            be checked.
   *  @return                   One of the following values:<br>
   *                            CRLStatus.NO_CRL_AVAILABLE<br>
   *                            CRLStatus.VALID_CRL_AVAILABLE<br>
   *                            CRLStatus.CRL_AVAILABLE_BUT_EXPIRED
   *
   *  @exception  CRLException  If certificate or date was not specified.
   *  @exception  IOException   If there is a problem with the CRL repository.
   */
  public int containsCRL (X509Certificate cert, Date date) throws IOException,
      CRLException {

    // A date equal to or after nextUpdate counts as expired.
    if (!initialized) {
      throw new InternalErrorException("CRL store is not initialized. ");
    }
    if ((cert == null) || (date == null)) {
      throw new CRLException("Certificate and date must be specified. ");
    }
    Name issuer = (Name) cert.getIssuerDN();
    X509CRL crl = readCRL(issuer);
    if (crl != null) {
      Date crlDate = crl.getNextUpdate();
      if (date.before(crlDate)) {
        return CRLStatus.VALID_CRL_AVAILABLE;
      }
      else {
        return CRLStatus.CRL_AVAILABLE_BUT_EXPIRED;
      }
    }
    return CRLStatus.NO_CRL_AVAILABLE;
  }

  /**
   *  Checks whether the specified certificate is listed in the effective CRL as
   *  a revoked certificate.
   *
   *  @param     cert           The certificate which is checked.
   *  @param     date           The date for which the time of validation must be
   *                            specified.
   *  @return                   True if the certificate is revoked, false otherwise.
   *
   *  @exception  CRLException  If there is a problem with the CRL.
   *  @exception  IOException   If there is a problem with the CRL repository.
   */
  public boolean isRevoked (X509Certificate cert, Date date) throws IOException,
      CRLException {

    if (!initialized) {
      throw new InternalErrorException("CRL store is not initialized. ");
    }

    if ((cert == null) || (date == null)) {
      throw new CRLException("Certificate and date must be specified. ");
    }

    Name issuer = (Name) cert.getIssuerDN();
    X509CRL crl = readCRL(issuer);

    if (crl == null) {
      throw new CRLException("No CRL available for this certificate. ");
    }

    // A CRL with no nextUpdate is treated as current for any date.
    Date crlDate = crl.getNextUpdate();
    if (crlDate != null) {
      if (crlDate.before(date)) {
        throw new CRLException("No up-to-date CRL available");
      }
    }

    RevokedCertificate revokedCert = crl.containsCertificate(cert);
    if (revokedCert != null) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  Gets the date at which a new CRL is scheduled to be issued.
   *
   *  @param cert              The certificate containing the issuer for which
   *                           a CRL is stored in the repository.
   *  @return                  The next update time of the effective CRL.
   *
   *  @exception CRLException  If there is a problem with the CRL.
   *  @exception IOException   If there is a problem with the CRL repository.
   */
  public Date getNextCRLUpdate (X509Certificate cert)
      throws CRLException, IOException {

    if (!initialized) {
      throw new InternalErrorException("CRL store is not initialized. ");
    }

    if (cert == null) {
      throw new CRLException("Certificate must be specified. ");
    }

    Name issuer = (Name) cert.getIssuerDN();
    X509CRL crl = readCRL(issuer);

    if (crl == null) {
      throw new CRLException("No CRL available. ");
    }

    return crl.getNextUpdate();

  }

  /**
   *  Gets the date at which the validity of the specified certificate expires. If the
   *  certificate is revoked the revocation date is returned, or the date of the
   *  invalidity date extension if the CRL entry carries one.
   *
   *  @param cert              The certificate.
   *  @return                  The date of expiration.
   *
   *  @exception  CRLException If there is a problem with the CRL.
   *  @exception  IOException  If there is a problem with the CRL repository.
   */
  public Date getExpiration (X509Certificate cert) throws IOException,
      CRLException {

    // For a certificate that is not revoked, notAfter is returned. For a revoked one, the
    // invalidityDate entry extension wins over the revocation date when present.
    if (!initialized) {
      throw new InternalErrorException("CRL store is not initialized. ");
    }

    Name issuer = (Name) cert.getIssuerDN();
    X509CRL crl = readCRL(issuer);

    if (crl == null) {
      throw new CRLException("No CRL available. ");
    }

    RevokedCertificate rCert = crl.containsCertificate(cert);
    if (rCert == null) {
      return cert.getNotAfter();
    }

    Date rDate = rCert.getRevocationDate();

    // check if there's an invalidity date extension:
    ObjectID iDateOID = new ObjectID("2.5.29.24", "invalidityDate");
    ASN1Object time = null;
    ChoiceOfTime timeObject = null;

    try {
      V3Extension extension = rCert.getExtension(iDateOID);
      if (extension == null) {
        return rDate;
      }
      time = extension.toASN1Object();
      timeObject = new ChoiceOfTime(time);
    }
    catch (Exception e) {
      throw new CRLException("Could not parse invalidityDate CRLEntryExtension. ");
    }

    Date iDate = timeObject.getDate();
    if (iDate != null) {
      return iDate;
    }
    return rDate;
  }

  /**
   * Looks up by the CA's subject DN, which equals the issuer DN of the certificates it signed, so
   * the same file name results. A failed signature check surfaces as InternalErrorException.
   */
  public X509CRL getCRL (X509Certificate cACertificate) throws IOException {
    X509CRL crl = null;
    try {
      crl = readCRL((Name) cACertificate.getSubjectDN());
    }
    catch (CRLException ce) {
      throw new IOException("Cannot decode CRL. ");
    }

    if (crl != null) {

      try {
        crl.verify(cACertificate.getPublicKey(), "IAIK");
      }
      catch (Exception e) {
        throw new InternalErrorException(e.getMessage());
      }

      return crl;
    }

    return null;
  }

}
