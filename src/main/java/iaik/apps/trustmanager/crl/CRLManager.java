/*
 * Coordinates CRL retrieval: a static CRLStore caches CRLs on disk, and the CRLDictionary tables
 * map each issuer fingerprint to its distribution point. setDistributionPoint records where an
 * issuer's CRL lives and getDistributionPoint reads it back. getCRL first tries the store, then
 * downloads from the HTTP URL or else the LDAP URL, verifies the signature with the CA key and
 * caches the result. init or the constructor must run before the other methods, because they all
 * use the static store and dictionary, and save persists the dictionary.
 */
package iaik.apps.trustmanager.crl;

import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.api.Trustmanager;
import iaik.apps.trustmanager.net.ReceiveCRLoverHTTP;
import iaik.apps.trustmanager.net.ReceiveCRLoverLDAP;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class CRLManager {

  private static final boolean DEBUG = false;

  private static boolean initialized = false;

  private static CRLStore cRLStore;

  private static CRLDictionary dictionary;

  /**
   * Sets up a fresh store and empty tables without reading the dictionary file, unlike init.
   */
  public CRLManager () throws IOException {
    cRLStore = new CRLStore();
    cRLStore.init();
    dictionary = new CRLDictionary();
    initialized = true;
  }

  /**
   * Also loads the persisted tables. If loading fails, the IOException propagates after the store
   * is already set and before initialized is set.
   */
  public static void init () throws IOException {
    cRLStore = new CRLStore();
    cRLStore.init();
    dictionary = new CRLDictionary();
    dictionary.load();
    initialized = true;
  }

  public static void save () throws IOException {
    dictionary.store();
  }

  public static void setDistributionPoint (X509Certificate cert,
      String lDAP_URL, String dN, String hTTP_URL) {

    // LDAP URLs and DNs are normalized before they are used as keys, so the same DN in different
    // case maps to one entry; HTTP URLs are stored as given.
    if (lDAP_URL != null) {
      lDAP_URL = TrustmanagerUtils.adaptURLString(lDAP_URL);
    }

    if (dN != null) {
      dN = dN.trim();
      dN = dN.toLowerCase();
    }

    // Keyed by the certificate's issuer fingerprint, the same key that getDistributionPoint
    // computes.
    Name issuer = (Name) cert.getIssuerDN();
    String issuerString = CRLUtils.makeIssuerFingerprint(issuer);

    // One LDAP URL can serve several issuers, so it maps to an array that grows by one per new
    // issuer. The reverse table keeps only the latest URL per issuer.
    if (lDAP_URL != null) {
      String[] entry = (String[]) CRLDictionary.table_LDAP_issuer.get(lDAP_URL);
      String[] newEntry = null;
      // A duplicate issuer leaves the array unchanged: [A] plus A stays [A], while [A] plus B
      // becomes [A, B].
      if (entry != null && Arrays.asList(entry).contains(issuerString)) {
        newEntry = entry;
      }
      else if (entry != null) {
        newEntry = new String[entry.length + 1];
        System.arraycopy(entry, 0, newEntry, 0, entry.length);
        newEntry[newEntry.length - 1] = issuerString;
      }
      else {
        newEntry = new String[1];
        newEntry[0] = issuerString;
      }
      CRLDictionary.table_LDAP_issuer.put(lDAP_URL, newEntry);
      CRLDictionary.table_issuer_LDAP.put(issuerString, lDAP_URL);
    }

    if (dN != null) {
      // The DN and HTTP tables are one-to-one. A later issuer with the same DN or URL overwrites
      // the forward entry, while the earlier issuer's reverse entry stays in place.
      CRLDictionary.table_DN_issuer.put(dN, issuerString);
      CRLDictionary.table_issuer_DN.put(issuerString, dN);
    }

    if (hTTP_URL != null) {
      CRLDictionary.table_HTTP_issuer.put(hTTP_URL, issuerString);
      CRLDictionary.table_issuer_HTTP.put(issuerString, hTTP_URL);
    }

    return;
  }

  /**
   * Returns null rather than an empty object when no table has an entry, which lets getCRL fall
   * back to the cached CRL. The issuer and reasonFlags fields are never filled here.
   */
  public static CRLDistributionPoint getDistributionPoint (X509Certificate cert) {

    Name issuer = (Name) cert.getIssuerDN();
    String issuerString = CRLUtils.makeIssuerFingerprint(issuer);
    CRLDistributionPoint distributionPoint = new CRLDistributionPoint();

    // the tables are keyed by the issuer's fingerprint
    String entry = (String) CRLDictionary.table_issuer_LDAP.get(issuerString);
    if (entry != null) {
      distributionPoint.lDAP_URL = entry;
    }

    entry = (String) CRLDictionary.table_issuer_DN.get(issuerString);
    if (entry != null) {
      distributionPoint.dN = entry;
    }

    entry = (String) CRLDictionary.table_issuer_HTTP.get(issuerString);
    if (entry != null) {
      distributionPoint.hTTP_URL = entry;
    }

    if (distributionPoint.lDAP_URL == null &&
        distributionPoint.dN == null &&
        distributionPoint.hTTP_URL == null) {
      return null;
    }
    return distributionPoint;
  }

  public static void putCRL (X509CRL crl) throws IOException {
    cRLStore.putCRL(crl);
  }

  /**
   * Builds a map keyed either by HTTP URL or by LDAP URL concatenated with DN, each key mapping to
   * an issuer fingerprint.
   */
  public static Hashtable getDistributionPoints () {
    Hashtable result = new Hashtable();

    Enumeration enumeration = CRLDictionary.table_issuer_HTTP.elements();

    while (enumeration.hasMoreElements()) {
      String hTTP = (String) enumeration.nextElement();
      String issuer =  (String)  CRLDictionary.table_HTTP_issuer.get(hTTP);
      result.put(hTTP, issuer);
    }

    enumeration = CRLDictionary.table_issuer_DN.keys();

    while (enumeration.hasMoreElements()) {

      String issuer = (String) enumeration.nextElement();
      String ldap = (String) CRLDictionary.table_issuer_LDAP.get(issuer);
      String dn = (String) CRLDictionary.table_issuer_DN.get(issuer);
      // For an issuer with a DN but no LDAP URL, the key begins with the text null, because string
      // concatenation renders a null reference that way.
      result.put(ldap + dn, issuer);

    }

    return result;
  }

  /**
   * Deletes every entry for one issuer fingerprint. The shared LDAP issuer array is shrunk rather
   * than dropped while other issuers still use that URL.
   */
  public static void removeCRLDistributionPoint (String issuer) {
    String dn = (String) CRLDictionary.table_issuer_DN.get(issuer);
    if (dn != null) {
      CRLDictionary.table_issuer_DN.remove(issuer);
      CRLDictionary.table_DN_issuer.remove(dn);
    }
    String ldap = (String) CRLDictionary.table_issuer_LDAP.get(issuer);
    if (ldap != null) {
      CRLDictionary.table_issuer_LDAP.remove(issuer);
      String[] oldIssuerArray = (String[]) CRLDictionary.table_LDAP_issuer.get(ldap);
      if (oldIssuerArray.length == 1) {
        CRLDictionary.table_LDAP_issuer.remove(ldap);
      }
      else {
        // Copies every other issuer into the shorter array: [A, B, C] minus B gives [A, C].
        String[] newIssuerArray = new String[oldIssuerArray.length - 1];
        int oldIndex = 0;
        int newIndex = 0;
        while (oldIndex < oldIssuerArray.length) {
          if (!oldIssuerArray[oldIndex].equals(issuer)) {
            newIssuerArray[newIndex] = oldIssuerArray[oldIndex];
            oldIndex++;
            newIndex++;
          }
          else {
            oldIndex++;
          }
        }
        CRLDictionary.table_LDAP_issuer.put(ldap, newIssuerArray);
      }
    }
    String http = (String) CRLDictionary.table_issuer_HTTP.get(issuer);
    if (http != null) {
      CRLDictionary.table_issuer_HTTP.remove(issuer);
      CRLDictionary.table_HTTP_issuer.remove(http);
    }
    return;
  }

  /**
   * A null CRL passes without a check. Any failure to verify against the CA public key with the
   * IAIK provider becomes a TransientTmException.
   */
  private static void verifyCRL (X509CRL crl, X509Certificate cACert)
      throws TransientTmException {
    if (crl == null) {
      return;
    }
    try {
      crl.verify(cACert.getPublicKey(), "IAIK");
    }
    catch (Exception e) {
      throw new TransientTmException("CRL signature could not be verified. ");
    }
  }

  public static X509CRL getCRL (X509Certificate cert)
      throws TransientTmException {

    X509Certificate cACert = Trustmanager.getCACertificate(cert);
    // Without a CA certificate there is no key to verify against, so null is returned.
    if (cACert == null) {
      return null;
    }

    X509CRL crl = null;
    // Read failures are ignored so that the method can fall through to downloading.
    try {
      crl = cRLStore.getCRL(cACert);
    }
    catch (IOException ioe) {}
    // An expired cached CRL stays in crl and is returned at the end if no distribution point is
    // known.
    if (crl != null) {
      if (CRLUtils.isUptoDate(crl)) {
        return crl;
      }
    }
    CRLDistributionPoint distributionPoint = CRLManager.getDistributionPoint(cert);

    if (distributionPoint != null) {
      String hTTPURL = distributionPoint.hTTP_URL;
      // HTTP is tried first; an empty or null URL falls through to LDAP.
      if (hTTPURL != null) {
        if (hTTPURL.length() > 0) {
          ReceiveCRLoverHTTP cRLoverHTTPTask = new ReceiveCRLoverHTTP(hTTPURL);
          cRLoverHTTPTask.go();
          // Polls every 200 ms until the background task finishes; interruptions are ignored and
          // the wait has no time limit.
          while (!cRLoverHTTPTask.done()) {
            try {
              Thread.sleep(200);
            }
            catch (InterruptedException ie) {}
          }
          // A URL error takes precedence over a CRL error when both are set.
          String errorMessage = cRLoverHTTPTask.getMalformedURLExceptionMessage();
          if (errorMessage == null) {
            errorMessage = cRLoverHTTPTask.getCRLExceptionMessage();
          }
          if (errorMessage != null) {
            throw new TransientTmException(errorMessage);
          }
          crl = cRLoverHTTPTask.getCRL();
          verifyCRL(crl, cACert);
          // A failure to cache does not stop the freshly downloaded CRL from being returned.
          try {
            cRLStore.putCRL(crl);
          }
          catch (IOException ioe) {}
          return crl;
        }
      }
      String lDAPURL = distributionPoint.lDAP_URL;
      if (lDAPURL != null && lDAPURL.length() > 0) {
        ReceiveCRLoverLDAP cRLoverLDAPTask = new ReceiveCRLoverLDAP(lDAPURL,
            distributionPoint.dN);
        cRLoverLDAPTask.go();
        while (!cRLoverLDAPTask.done()) {
          try {
            Thread.sleep(200);
          }
          catch (InterruptedException ie) {}
        }
        String errorMessage = cRLoverLDAPTask.getErrorMessage();
        if (errorMessage != null) {
          throw new TransientTmException(errorMessage);
        }
        crl = cRLoverLDAPTask.getCRL();
        verifyCRL(crl, cACert);
        try {
          cRLStore.putCRL(crl);
        }
        catch (IOException ioe) {}
        return crl;
      }
      // With a distribution point but no usable URL, null is returned even if an expired cached
      // CRL exists.
      return null;
    }

    // Reached only when no distribution point is known; returns the expired cached CRL or null.
    return crl;
  }
}
