/*
 * Offers a small interface over a trust manager repository for loading it, adding certificates
 * under preset trust policies, fetching CRLs over HTTP or LDAP, and querying trust, validity and
 * key usage. Exceptions thrown during construction are caught and kept in errorMessage, read
 * through getErrorMessage. Certificates and trust records go through the static Trustmanager and
 * TrustStore classes, while CRLs, lookups and status checks use the api instance.
 * getEncyptionCertificatesAndEnv fills certificatesEnv, which getCertificatesEnv then returns.
 * Writing to disk happens only through save or the autosave thread.
 */
package alvitor.repository;

import iaik.apps.trustmanager.RevocationStatus;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustedKeyUsage;
import iaik.apps.trustmanager.TrustmanagerAPI;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.TrustmanagerPolicyException;
import iaik.apps.trustmanager.ValidityStatus;
import iaik.apps.trustmanager.api.TrustEnv;
import iaik.apps.trustmanager.api.TrustStatus;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.net.ReceiveCRLoverHTTP;
import iaik.apps.trustmanager.net.ReceiveCRLoverLDAP;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.trust.PurposeProperties;
import iaik.apps.trustmanager.trust.TrustProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A TrustManager wrapper class which offers a more easy and simple
 * interface to the existing TrustManager.
 */

public class TrustManagerWrapper {

  private static final boolean verbose = false;

  /**
   * Handle used for CRL storage, lookups, status checks and saving; each constructor creates it as
   * its first step.
   */
  private TrustmanagerAPI api;

  /**
   * Read by load; the path-only constructor leaves both this and password null.
   */
  private String repositoryPath;

  private char[] password;

  /**
   * Message of the exception caught during construction; stays null if construction threw nothing.
   */
  private String errorMessage = null;

  /**
   * Task of the autosave thread last started, or null; startAutoSave replaces it and stopAutoSave
   * clears it.
   */
  private PeriodicStoreTask autoSaver;
  
  /**
   * Trust flags parallel, index for index, to the array last returned by
   * getEncyptionCertificatesAndEnv. It is null before that method runs or when that method found
   * no matches.
   */
  private boolean[] certificatesEnv = null;

  /**
   * Loads an existing repository from the path with the password. Failures are recorded instead of
   * thrown, so callers should check getErrorMessage afterwards.
   */
  public TrustManagerWrapper (String repositoryPath, char[] password) {
    this.repositoryPath = repositoryPath;
    this.password = password;
    initialize();    
  }

  /**
   * Used by makeEmptyFiles right after the files are written. It sets up a fresh API, trusted time
   * and the CRL manager instead of loading. The int parameter is never read and only selects this
   * overload.
   */
  TrustManagerWrapper(String repositoryPath, char[] password, int dummy) {
    this.repositoryPath = repositoryPath;
    this.password = password;
    try {
      this.api = new TrustmanagerAPI();
      api.init();
      TrustedTime.init("", new X509Certificate());
      Trustmanager.initCRLManager();
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }
  }
  
  /**
   * Sets up the trust environment at the given path without loading under a password, and records
   * any exception in errorMessage.
   */
  public TrustManagerWrapper(String repositoryPath) {
    try {
      api = new TrustmanagerAPI();
      TrustedTime.init("", new X509Certificate());
      TrustEnv.initialize(repositoryPath);
      Trustmanager.initCRLManager();
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }
  }

  public String getErrorMessage () {
    return errorMessage;
  }

  /**
   * Turns any exception from load, including its RepositoryException, into errorMessage.
   */
  private void initialize () {
    try {
      load();
    } catch (Exception e) {
      errorMessage = e.getMessage();
    }
  }

  /**
   * Replaces api with a new instance before loading. Each of the three failure types becomes a
   * RepositoryException with a decoded message, and the original exception is not attached as its
   * cause.
   */
  private void load () throws RepositoryException {
    api = new TrustmanagerAPI();
    try {
      api.load(repositoryPath, password);
    } catch (IOException e) {
      throw new RepositoryException(decodeString(""));
    } catch (TrustmanagerPolicyException e) {
      throw new RepositoryException(decodeString(""));
    } catch (TrustmanagerException e) {
      throw new RepositoryException(decodeString(""));
    }
  }

  /**
   * A null certificate is ignored; otherwise the certificate is stored and its trust record is
   * left unchanged.
   */
  public void addCertificate (X509Certificate cert) throws Exception {
    if (cert == null) return;
    Trustmanager.putCertificate(cert);
  }

  /// Add a certificate with some standard policy to the repository.
  public void addCertificateWithStandardPolicy (X509Certificate cert) throws Exception {
    if (cert == null) return;
    Trustmanager.putCertificate(cert);
    // The certificate is stored first so a trust record can be fetched for it; the edited record
    // is written back with putTrustRecord after all changes.
    TrustRecord tr = TrustStore.getTrustRecord(cert);
    TrustProperties tp = tr.getTrustProperties();

    // Root CA: no revocation checking of its own, issued certificates
    // are checked, always trusted
    if (TrustmanagerUtils.isRootCA(cert)) {
      tp.setAlwaysGetLatestRevInfo(false);
      tp.setRevVerification(false);
      tp.setRevVerificationIssuedCerts(true);
      setTrustKeyUsageForCA(tr);
      tp.setTrusted();
    }
    // CAs: always get the latest rev. info when using,
    // always trusted
    else if (TrustmanagerUtils.isCA(cert)) {
      tp.setAlwaysGetLatestRevInfo(true);
      tp.setRevVerification(true);
      tp.setRevVerificationIssuedCerts(true);
      setTrustKeyUsageForCA(tr);
      tp.setTrusted();
    }
    // end user certificates: always get the latest revocation
    // informations, trust is neutral
    else {
      tp.setAlwaysGetLatestRevInfo(true);
      tp.setRevVerification(true);
      tp.setNeutral();
    }
    Trustmanager.putTrustRecord(tr);

  }
  
  /**
   * Add a certificate to the repository, define it as trusted.
   *  
   */
  public void addFullyTrustedCertificate(X509Certificate cert) throws Exception {
    // Applies the same settings as the root-CA branch of addCertificateWithStandardPolicy whatever
    // the certificate type is, so even an end-user certificate gets every CA purpose and trusted
    // status.
    if (cert == null) return;
    Trustmanager.putCertificate(cert);
    TrustRecord tr = TrustStore.getTrustRecord(cert);
    TrustProperties tp = tr.getTrustProperties();
    tp.setAlwaysGetLatestRevInfo(false);
    tp.setRevVerification(false);
    tp.setRevVerificationIssuedCerts(true);
    setTrustKeyUsageForCA(tr);
    tp.setTrusted();
    Trustmanager.putTrustRecord(tr);
  }

  /// Add a certificate with no policy about checking the chain for CRLs.
  public void addCertificateNoCRL (X509Certificate cert) throws Exception {
    if (cert == null) return;
    Trustmanager.putCertificate(cert);
    TrustRecord tr = TrustStore.getTrustRecord(cert);
    TrustProperties tp = tr.getTrustProperties();
    // Checking the certificate's own revocation is turned off for every kind of certificate. Only
    // CAs also turn off checks on the certificates they issue; end-user records keep their
    // existing setting for that.
    tp.setAlwaysGetLatestRevInfo(false);
    tp.setRevVerification(false);

    // CAs and root CAs: no revocation checking, also not for
    // issued certificates, always trusted
    if (TrustmanagerUtils.isCA(cert) || TrustmanagerUtils.isRootCA(cert)) {
      tp.setRevVerificationIssuedCerts(false);
      setTrustKeyUsageForCA(tr);
      tp.setTrusted();
    }
    // end user certificates: no revocation checking, trust is neutral
    else {
      tp.setNeutral();
    }
    Trustmanager.putTrustRecord(tr);
  }

  /**
   * Replaces the record's purpose properties with a new set that enables all fourteen purposes
   * listed. Callers write the record back afterwards with putTrustRecord.
   */
  public void setTrustKeyUsageForCA (TrustRecord tr) {
    PurposeProperties pp = new PurposeProperties();
    pp.setDigitalSignature();
    pp.setNonRepudiation();
    pp.setEMailProtection();
    pp.setKeyEncipherment();
    pp.setDataEncipherment();
    pp.setKeyAgreement();
    pp.setEncipherOnly();
    pp.setDecipherOnly();
    pp.setCodeSigning();
    pp.setWebServerAuthen();
    pp.setTimeStamping();
    pp.setWebClientAuthen();
    pp.setKeyCertSign();
    pp.setCRLSign();
    tr.setPurposeProperties(pp);
  }

  /**
   * Stops at the first certificate that fails and reports its index in the message. For example, a
   * failure on certs[2] names 2, and certs[0] and certs[1] stay added. Null elements are skipped
   * inside addCertificate.
   */
  public void addCertificates (X509Certificate[] certs) throws RepositoryException {
    if (certs == null) return;
    for (int i = 0; i < certs.length; i++) {
      try {
        addCertificate(certs[i]);
      } catch (Exception e) {
        throw new RepositoryException(decodeString("") + i
          + decodeString(""));
      }
    }
  }

  /**
   * Starts the download and polls every 200 ms, printing progress, until it is done. A null CRL
   * afterwards means failure. The catch block also catches the RepositoryException thrown inside
   * the try, so every failure ends as a RepositoryException with a fixed decoded message, and the
   * details appear only on standard output.
   */
  public void downloadCrlOverHttp (String url) throws RepositoryException {
    try {
      ReceiveCRLoverHTTP crloverhttp = new ReceiveCRLoverHTTP(url);
      crloverhttp.go();
      while (!crloverhttp.done()) {
        System.out.println(crloverhttp.getMessage());
        System.out.println(crloverhttp.getLengthOfTask());
        System.out.println(crloverhttp.getCurrent());
        Thread.sleep(200);
      }

      X509CRL crl = crloverhttp.getCRL();
      if (crl == null) {
        System.out.println(crloverhttp.getMalformedURLExceptionMessage());
        System.out.println(crloverhttp.getCRLExceptionMessage());
        throw new RepositoryException(decodeString("") 
          + crloverhttp.getMalformedURLExceptionMessage() + " " + crloverhttp.getCRLExceptionMessage());
      }
      addCRL(crl);
    } catch (Exception e) {
      System.out.println(decodeString("") + e);
      throw new RepositoryException(decodeString(""));
    }
  }

  /**
   * Polls and handles errors the same way as the HTTP variant, with url and dn passed to the LDAP
   * receiver. Each 200 ms wait prints a fixed line instead of progress figures.
   */
  public void downloadCrlOverLdap (String url, String dn) throws RepositoryException {
    try {
      ReceiveCRLoverLDAP crlOverLDAP = new ReceiveCRLoverLDAP(url, dn);
      crlOverLDAP.go();
      while (!crlOverLDAP.done()) {
        System.out.println(decodeString(""));
        Thread.sleep(200);
      }

      X509CRL crl = crlOverLDAP.getCRL();
      if (crl == null) {
        System.out.println(crlOverLDAP.getErrorMessage());
        throw new RepositoryException(decodeString("") + crlOverLDAP.getErrorMessage());
      }
      addCRL(crl);
    } catch (Exception e) {
      System.out.println(decodeString("") + e);
      throw new RepositoryException(decodeString(""));
    }
  }

  /**
   * Null is ignored. An IOException from storing is logged to standard error and swallowed, so
   * callers get no signal of failure.
   */
  public void addCRL (X509CRL crl) {
    if (crl == null) return;
    try {
      api.putCRL(crl);
    } catch (IOException e) {
      logError(e);
    }

  }

  /**
   * Each element goes through addCRL, so null elements are skipped and a failed store does not
   * stop the remaining ones.
   */
  public void addCRLs (X509CRL[] crls) {
    if (crls == null) return;
    for (int i = 0; i < crls.length; i++) {
      addCRL(crls[i]);
    }
  }

  /**
   * Returns null, not an empty array, when the lookup throws TransientTmException.
   */
  public X509Certificate[] getCertificates (String aliasName) {
    try {
      return api.getCertificates(aliasName);
    } catch (TransientTmException e) {
      logError(e);
      return null;
    }
  }

  /**
   * Same null-on-TransientTmException rule as the alias lookup.
   */
  public X509Certificate[] getCertificates (Name subject) {
    try {
      return api.getCertificates(subject);
    } catch (TransientTmException e) {
      logError(e);
      return null;
    }
  }

  /**
   * Keeps each stored certificate that is neither a root CA nor a CA and whose key usage allows
   * key or data encipherment. It records a trust flag at the same index for each one. Certificates
   * without key-usage bits are skipped.
   */
  public X509Certificate[] getEncyptionCertificatesAndEnv() throws RepositoryException {
    Vector<X509Certificate> encyptionCerts = new Vector<X509Certificate>();
    Vector<Boolean> encyptionCertsEnv = new Vector<Boolean>();
    Enumeration<?> e;
    try {
      e = api.getCertificates().elements();
      while (e.hasMoreElements()) {
        X509Certificate cert = (X509Certificate)e.nextElement();
        if (!TrustmanagerUtils.isRootCA(cert) && !TrustmanagerUtils.isCA(cert)) {
          boolean[] keyUsage = cert.getKeyUsage();
          if (keyUsage != null) {
            if (keyUsage[RepositoryConstants.KEYENCIPHERMENT] || keyUsage[RepositoryConstants.DATAENCIPHERMENT]) {
              encyptionCerts.addElement(cert);
              if (api.isTrusted(cert)) {
                System.out.println(decodeString(""));
                encyptionCertsEnv.addElement(new Boolean(true));
              }
              else
                encyptionCertsEnv.addElement(new Boolean(false));
            }
          }
        }
      }
    } catch (TransientTmException e1) {
      System.out.println(decodeString("") + e1.getMessage());
      throw new RepositoryException(e1.getMessage());
    }
    // Overwrites certificatesEnv on every call. Three matches with only the second trusted give
    // {false, true, false}; no matches give null.
    X509Certificate[] ret = new X509Certificate[encyptionCerts.size()];
    encyptionCerts.copyInto(ret);
    System.out.println(decodeString("") + encyptionCertsEnv.size());
    if (encyptionCertsEnv == null || encyptionCertsEnv.size() == 0) {
      certificatesEnv = null;
    }
    else {
      System.out.println(decodeString(""));
      // Both vectors get one element per match, so sizing by the certificate vector also fits the
      // flag vector.
      certificatesEnv = new boolean[encyptionCerts.size()];
      for (int i=0; i < encyptionCerts.size(); i++) {
        certificatesEnv[i] = encyptionCertsEnv.elementAt(i).booleanValue();
        System.out.println(decodeString("") + i + "" + certificatesEnv[i]);
      } 
    }
    return ret;
  }
  
  /**
   * Returns the field itself, not a copy; it is null before getEncyptionCertificatesAndEnv has
   * run.
   */
  public boolean[] getCertificatesEnv() {
    return this.certificatesEnv;
  }
  
  /**
   * Uses the same filter as getEncyptionCertificatesAndEnv without collecting trust flags or
   * touching certificatesEnv. It returns an empty array when nothing matches.
   */
  public X509Certificate[] getEncyptionCertificates() throws RepositoryException {
    Vector<X509Certificate> encyptionCerts = new Vector<X509Certificate>();
    Enumeration<?> e;
    try {
      e = api.getCertificates().elements();
      while (e.hasMoreElements()) {
        X509Certificate cert = (X509Certificate)e.nextElement();
        if (!TrustmanagerUtils.isRootCA(cert) && !TrustmanagerUtils.isCA(cert)) {
          boolean[] keyUsage = cert.getKeyUsage();
          if (keyUsage != null) {
            if (keyUsage[RepositoryConstants.KEYENCIPHERMENT] || keyUsage[RepositoryConstants.DATAENCIPHERMENT]) {
              encyptionCerts.addElement(cert);
            }
          }
        }
      }
    } catch (TransientTmException e1) {
        System.out.println(decodeString("") + e1.getMessage());
        throw new RepositoryException(e1.getMessage());
      }
    X509Certificate[] ret = new X509Certificate[encyptionCerts.size()];
    encyptionCerts.copyInto(ret);
    return ret;
  }
  
  /**
   * Applies the same filter as getEncyptionCertificates and adds one flag per match in enumeration
   * order. It returns null, not an empty array, when nothing matches.
   */
  public boolean[] getEncyptionCertificatesEnv() throws RepositoryException {
    Vector<Boolean> encyptionCertsEnv = new Vector<Boolean>();
    Enumeration<?> e;
    try {
      e = api.getCertificates().elements();
      while (e.hasMoreElements()) {
        X509Certificate cert = (X509Certificate)e.nextElement();
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage != null && !TrustmanagerUtils.isRootCA(cert) && !TrustmanagerUtils.isCA(cert)) {
          if (keyUsage[RepositoryConstants.KEYENCIPHERMENT] || keyUsage[RepositoryConstants.DATAENCIPHERMENT]) {
            if (api.isTrusted(cert)) {
              encyptionCertsEnv.addElement(new Boolean(true));
            }
            else
              encyptionCertsEnv.addElement(new Boolean(false));
          }
        }
      }
    } catch (TransientTmException e1) {
        throw new RepositoryException(e1.getMessage());
      }
    if (encyptionCertsEnv == null || encyptionCertsEnv.size() == 0) {
      return null;
    }
    boolean[] ret = new boolean[encyptionCertsEnv.size()];
    for (int i=0; i < encyptionCertsEnv.size(); i++) {
      ret[i] = encyptionCertsEnv.elementAt(i).booleanValue();
    } 
    return ret;
  }
  
  /**
   * Returns null for a null certificate; a TransientTmException becomes a RepositoryException with
   * the same message.
   */
  public X509Certificate[] getCertificateChain(X509Certificate cert) throws RepositoryException {
    if (cert == null) return null;
    try {
      return api.getCertificateChain(cert);
    } catch (TransientTmException e1) {
      throw new RepositoryException(e1.getMessage());
    }
  }

  /**
   * Prints a decoded header line and then the stack trace, both to standard error.
   */
  private void logError (Throwable ex) {
    System.err.println(decodeString(""));
    ex.printStackTrace(System.err);
  }

  /**
   * Any exception, not only transient ones, is logged and reported as untrusted.
   */
  public boolean isTrustedCert (X509Certificate cert) {
    try {
      if (cert == null) return false;
      if (!api.isTrusted(cert)) return false;
      return true;
    } catch (Exception ex) {
      logError(ex);
      return false;
    }
  }

  /**
   * Reads the stored trust status instead of asking the API. Both TRUSTED and TRUST_INHERITED
   * count; any other status or exception gives false.
   */
  public boolean isTrust (X509Certificate cert) {
    try {
      if (cert == null) return false;
      int status = Trustmanager.getTrustStatus(cert);
      if (status != TrustStatus.TRUST_INHERITED && status != TrustStatus.TRUSTED) return false;
      return true;
    } catch (Exception ex) {
      logError(ex);
      return false;
    }
  }

  /**
   * Revocation is queried only after the validity status is VALID or EXPIRING_SOON. It passes with
   * GOOD or VERIFICATION_NOT_SET, so a certificate whose revocation status is VERIFICATION_NOT_SET
   * still counts as valid.
   */
  public boolean isValidCert (X509Certificate cert) {
    try {
      if (cert == null) return false;
      int status = api.getValidityStatus(cert, null);
      if (status != ValidityStatus.VALID && status != ValidityStatus.EXPIRING_SOON) return false;
      RevocationStatus rs = api.getRevocationStatus(cert, null);
      if (rs.status == RevocationStatus.GOOD || rs.status == RevocationStatus.VERIFICATION_NOT_SET) return true;
      return false;
    } catch (Exception ex) {
      logError(ex);
      return false;
    }
  }

  /**
   * Returns null both for a null certificate and when any exception occurs, after logging it.
   */
  public RevocationStatus getRevocationStatus (X509Certificate cert) {
    try {
      if (cert == null) return null;
      return api.getRevocationStatus(cert, null);
    } catch (Exception ex) {
      logError(ex);
      return null;
    }
  }

  /**
   * Because && short-circuits, validity and revocation are queried only when the trust check
   * passes.
   */
  public boolean isValidTrustedCert (X509Certificate cert) {
    return isTrustedCert(cert) && isValidCert(cert);
  }

  /**
   * Returns null for a null certificate or a TransientTmException, which the two callers below
   * treat as false.
   */
  private TrustedKeyUsage getTrustedKeyUsage (X509Certificate cert) {
    try {
      if (cert == null) return null;
      return api.getTrustedKeyUsage(cert);
    } catch (TransientTmException ex) {
      logError(ex);
      return null;
    }
  }

  /**
   * True if either the digital signature or the non-repudiation usage is trusted.
   */
  public boolean isSignatureCert (X509Certificate cert) {
    TrustedKeyUsage tku = getTrustedKeyUsage(cert);
    if (tku == null) return false;
    return tku.digitalSignature || tku.nonRepudiation;
  }

  /**
   * Looks only at the encipherment flag of the trusted key usage.
   */
  public boolean isEncryptionCert (X509Certificate cert) {
    TrustedKeyUsage tku = getTrustedKeyUsage(cert);
    if (tku == null) return false;
    return tku.encipherment;
  }

  /**
   * Start a thread for periodically writing the repository to disk.
   */
  public void startAutoSave () {
    // Any earlier task is told to stop before the new one starts. The daemon flag lets the JVM
    // exit while the thread is still running.
    stopAutoSave();
    autoSaver = new PeriodicStoreTask(api);
    Thread t = new Thread(autoSaver);
    t.setDaemon(true);
    t.start();
  }

  /**
   * Stop the autosave thread, if running.
   */
  public void stopAutoSave () {
    // Only signals the task through setRunning(false) and drops the reference; it does not wait
    // for the thread to end.
    if (autoSaver != null) {
      autoSaver.setRunning(false);
      autoSaver = null;
    }
  }

  /**
   * Writes the certificate repository to the configured file if it has
   * been modified.
   * 
   * @throws RepositoryException
   *           on error saving the repository
   */
  public void save () throws RepositoryException {
    // Nothing happens when api is null or reports no changes. An IOException is printed to
    // standard error and rethrown as a RepositoryException without its cause.
    if (api != null && api.isModified()) {
      try {
        api.store();
      } catch (IOException ex) {
        System.err.println(decodeString(""));
        ex.printStackTrace(System.err);
        throw new RepositoryException(decodeString(""));
      }
    }
  }

  /**
   * Creates a repository with empty files.
   *  
   */
  public static TrustManagerWrapper makeEmptyFiles (String repositoryName, char[] password) {
    // The integrity password and the environment path are set before the stores are built and
    // written by Trustmanager.store(). The result is a wrapper from the non-loading constructor,
    // or null after a printed stack trace if any step throws.
    try {
      Integrity.setPassword(password);
      TrustEnv.initialize(repositoryName);
      new CertStore();
      new TrustStore();
      new CRLManager();
      new Trustmanager();
      Trustmanager.store();
      return new TrustManagerWrapper(repositoryName, password, 0);
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Each character at index i is XORed with the key entry for i % 5; for example, index 8 uses the
   * entry for case 3. A one-character input goes straight to the XOR step, and otherwise a flag
   * pass comes first, as the combined condition shows.
   */
  private static String decodeString (String string) {
    char[] data = string.toCharArray();
    int l = data.length;
    boolean bool = l > 1;
    int i = 0;
    do
      if (bool || i >= l) {
        if (i >= l) return new String(data);
        bool = false;
      } else {
        char[] chars = data;
        int j = i;
        do {
          char c = chars[j];
          char c1;
          switch (i % 5) {
            case 0:
              c1 = 's';
              break;
            case 1:
              c1 = 'w';
              break;
            case 2:
              c1 = 'd';
              break;
            case 3:
              c1 = '\012';
              break;
            default:
              c1 = '\017';
              break;
          }
          chars[j] = (char)(c ^ c1);
          i++;
          if (l != 0) {
            bool = true;
            break;
          }
          chars = data;
          j = l;
        } while (true);
      }
    while (true);
  }

}
