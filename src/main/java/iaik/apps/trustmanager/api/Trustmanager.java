/*
 * Acts as a static entry point over the trust environment, certificate store, trust store and CRL
 * manager: it loads and saves them, imports and removes certificates, builds certificate chains
 * and answers trust, key-usage, validity and revocation questions. Four static flags record which
 * of the four parts has changed since it was last loaded or saved. Mutators set the matching flag
 * and the load and store methods clear it, so isModified, load_if_necessary and store_if_necessary
 * act only on parts whose flag is set. Chains are built by looking up issuer candidates by issuer
 * name and keeping those whose public key verifies the child's signature with the IAIK provider.
 * Trust and key-usage checks walk from a certificate up toward its anchor. The revocation check
 * walks its trusted chain from the anchor down and writes CRL results back into per-certificate
 * trust records, saving them at once.
 */
package iaik.apps.trustmanager.api;

import iaik.apps.trustmanager.RevocationStatus;
import iaik.apps.trustmanager.TransientTmException;
import iaik.apps.trustmanager.TrustedKeyUsage;
import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.TrustmanagerPolicyException;
import iaik.apps.trustmanager.ValidityStatus;
import iaik.apps.trustmanager.cert.CertStore;
import iaik.apps.trustmanager.certchain.ExtKeyUsageStatus;
import iaik.apps.trustmanager.crl.CRLDistributionPoint;
import iaik.apps.trustmanager.crl.CRLManager;
import iaik.apps.trustmanager.ldap.LocalLDAP;
import iaik.apps.trustmanager.time.TrustedTime;
import iaik.apps.trustmanager.trust.PurposeProperties;
import iaik.apps.trustmanager.trust.RevocationInfo;
import iaik.apps.trustmanager.trust.TrustProperties;
import iaik.apps.trustmanager.trust.TrustRecord;
import iaik.apps.trustmanager.trust.TrustStore;
import iaik.apps.trustmanager.utils.Integrity;
import iaik.apps.trustmanager.utils.SwingWorker;
import iaik.apps.trustmanager.utils.TrustmanagerUtils;
import iaik.apps.trustmanager.utils.X500Utils;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.utils.InternalErrorException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;

import java.io.IOException;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Trustmanager {



    /**
     * Use to switch on/off debugging mode.
     */
    private static final boolean DEBUG = false;


    /**
     * Each flag starts true, so before the first load isModified reports true and
     * load_if_necessary loads all four parts. The flags are plain static fields shared by every
     * caller.
     */
    private static boolean modified_CertStore = true;

    private static boolean modified_TrustEnv = true;

    private static boolean modified_TrustStore = true;

    private static boolean modified_CRLManager = true;

    /**
     * These carry failures out of the worker thread in load_if_necessary and out of
     * store_if_necessary, where they are turned back into exceptions. Being static, they are
     * shared by concurrent calls.
     */
    private static String ioErrorMessage  = null;
    private static String tmErrorMessage  = null;



    /**
     * Creates a fresh set of files under dir: initializes the environment for that directory,
     * constructs empty stores and writes all four parts. The JVM then exits both after the writes
     * succeed and after an exception has been printed, so nothing after this call runs in the same
     * process.
     */
    public static void makeEmptyFiles(String dir, char[] pwd) {

        try {
            // Position 1 makes IAIK the most preferred provider; if that provider is already
            // installed the JDK leaves the list unchanged.
            Security.insertProviderAt(new IAIK(), 1);

            // The integrity password is set before any part is initialized or written.
            Integrity.setPassword(pwd);

            TrustEnv.initialize(dir);

            new CertStore();
            new TrustStore();
            new CRLManager();

            TrustEnv.store();
            CertStore.store();
            TrustStore.store();
            CRLManager.save();

            System.exit(1);

        } catch (Exception e) {
             e.printStackTrace();
             System.exit(1);
        }

    } // makeEmptyFiles


    /**
     * Non-short-circuit OR of the four flags: true as soon as any part has changed since its last
     * load or save.
     */
    public static boolean isModified() {
        return (modified_CertStore|modified_TrustEnv|modified_TrustStore|modified_CRLManager);


    }



    /**
     * Starts the InitTrustmanager task and polls done() every 200 ms, so the caller blocks until
     * initialization finishes. An interrupt during the wait becomes an unchecked
     * InternalErrorException carrying the interruption's message.
     */
    public static void load(String filename, char[] password)
        throws TrustmanagerException, IOException, TrustmanagerPolicyException {


        InitTrustmanager initTask = new InitTrustmanager(filename, password);
        initTask.go();
        while (true) {
            if (initTask.done()) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new InternalErrorException(e.getMessage());
            }
        }


        // no data has been modified so far
        modified_CertStore = false;
        modified_TrustEnv = false;
        modified_TrustStore = false;
        modified_CRLManager = false;

    } // load


    /**
     * The flag is cleared only after load returns normally; if load throws, the flag keeps its
     * value and load_if_necessary will try again. The three loaders below follow the same rule for
     * their own parts.
     */
    public static synchronized void loadCertStore() throws IOException {
        CertStore.load();
        modified_CertStore = false;
    }

    public static synchronized void loadTrustEnv()
        throws TrustmanagerException, IOException {

        // TrustEnv is reloaded from the path held in TrustEnv.envFile.
        TrustEnv.load(TrustEnv.envFile);
        modified_TrustEnv = false;
    }

    public static synchronized void loadTrustStore()
        throws TrustmanagerException, IOException {

        TrustStore.load();
        modified_TrustStore = false;
    }

    public static synchronized void initCRLManager()
        throws IOException {

        CRLManager.init();
        modified_CRLManager = false;
    }



    /**
     * After the password change, store() rewrites all four parts whether or not their flags were
     * set.
     */
    public static void changePassword(char[] oldPwd, char[] newPwd)
        throws IOException, TrustmanagerPolicyException, TrustmanagerException {

        Integrity.changePassword(oldPwd, newPwd);
        store();

    } // changePassword


    public static String getHomeDirectory() {
        return TrustEnv.getHomeDirectory();
    }


    /**
     * Writes TrustEnv, TrustStore, CertStore and CRLManager in that order, clearing each flag
     * right after its write. An IOException stops the sequence, so later parts stay unwritten and
     * keep their flags.
     */
    public static void store()
        throws IOException {
        TrustEnv.store();
        modified_TrustEnv = false;

        TrustStore.store();
        modified_TrustStore = false;

        CertStore.store();
        modified_CertStore = false;

        CRLManager.save();
        modified_CRLManager = false;

    }


    /**
     * Does the loading inside a SwingWorker's construct and waits on join. Exceptions cannot cross
     * that thread boundary directly, so only their messages are recorded and then rethrown here as
     * new IOException or TrustmanagerException objects; the original type and stack trace are not
     * kept. Because one try covers all four parts, the first failure skips every part after it.
     */
    public static void load_if_necessary()
        throws TrustmanagerException, IOException {

            // Cleared before the worker is created so that a message left over from an earlier
            // call is not rethrown.
            ioErrorMessage  = null;
            tmErrorMessage  = null;

            SwingWorker worker = new SwingWorker() {
                public Object construct() {
                    try {

                        // Parts are reloaded in the same order store() writes them. Each flag is
                        // cleared only after its own load succeeds.
                        if (modified_TrustEnv) {
                            TrustEnv.load(TrustEnv.envFile);
                            modified_TrustEnv = false;
                        }


                        if (modified_TrustStore) {
                            TrustStore.load();
                            modified_TrustStore = false;
                        }


                        if (modified_CertStore) {
                            CertStore.load();
                            modified_CertStore = false;
                        }


                        if (modified_CRLManager) {
                            CRLManager.init();
                            modified_CRLManager = false;
                        }

                    } catch (IOException e) {
                         ioErrorMessage  = e.getMessage();
                    } catch (TrustmanagerException e) {
                         tmErrorMessage  = e.getMessage();
                    }
                    return null;
                }
            };
            try {
                // Waiting on the worker makes this method synchronous; an interrupt becomes an
                // unchecked InternalErrorException.
                worker.join();
            } catch (InterruptedException e) {
                throw new InternalErrorException(e.getMessage());
            }


            if (ioErrorMessage != null)
                throw new IOException(ioErrorMessage);

            if (tmErrorMessage != null)
                throw new TrustmanagerException(tmErrorMessage);


    } // load_if_necessary



    /**
     * Tries each changed part independently, so one failed write does not stop the others. A
     * failed part keeps its flag set, so the next call tries it again. Only the message of the
     * last failure survives, and it is reported after every part has been tried, as an unchecked
     * InternalErrorException rather than an IOException.
     */
    public static void store_if_necessary() {


            ioErrorMessage  = null;

            if (modified_TrustEnv) {
                try {
                    TrustEnv.store();
                    modified_TrustEnv  = false;
                } catch (IOException e) {
                    ioErrorMessage  = "Cannot write TrustEnv to disk. ";
                }
            }


            if (modified_TrustStore) {
                try {
                    TrustStore.store();
                    modified_TrustStore = false;
                } catch (IOException e) {
                    ioErrorMessage  = "Cannot write TrustStore to disk. ";
                }
            }


            if (modified_CertStore) {
                try {
                    CertStore.store();
                    modified_CertStore = false;
                } catch (IOException e) {
                    ioErrorMessage  = "Cannot write CertStore to disk. ";
                }
            }


            if (modified_CRLManager) {
                try {
                    CRLManager.save();
                    modified_CRLManager = false;
                } catch (IOException e) {
                    ioErrorMessage  = "Cannot write CRLManager to disk. ";
                }
            }


            // Example: if TrustStore and CRLManager both fail, the exception names only
            // CRLManager, while both flags stay set.
            if (ioErrorMessage != null)
                throw new  InternalErrorException(ioErrorMessage);


    } // store_if_necessary




    /**
     * Writes the trust store alone and clears only its flag; the other parts keep any pending
     * changes.
     */
    public static void storeTrustStore()
        throws IOException {

        TrustStore.store();
        modified_TrustStore = false;
    }



    public static synchronized void storeCertStore()
        throws IOException {

        CertStore.store();
        modified_CertStore = false;

    }


    public static synchronized void storeTrustEnv()
        throws IOException {
        TrustEnv.store();
        modified_TrustEnv = false;
    }



    // returns 1: trusted, 2: mistrusted, 3: trusted via chain,
    // 4: mistrusted via chain, 0: unknown
    public static int getTrustStatus(X509Certificate cert)
        throws TransientTmException {

        X509Certificate[] certChain;
        TrustRecord trustRecord;
        TrustProperties trustProperties;



        // An explicit trusted or mistrusted record on the certificate itself decides at once. A
        // record with neither state falls through to the chain, just as a missing record does.
        trustRecord = TrustStore.getTrustRecord(cert);
        If: {

            if (trustRecord != null) {
                trustProperties = trustRecord.getTrustProperties();
                if (trustProperties.isTrusted())
                    return TrustStatus.TRUSTED;
                if (trustProperties.isMistrusted())
                    return TrustStatus.MISTRUSTED;
            } // if

            // Index 0 of the chain is the certificate itself, so the loop starts at 1 and the
            // nearest ancestor with an explicit trusted or mistrusted record decides. Example:
            // chain [end entity, intermediate, root] with a neutral intermediate and a trusted
            // root gives TRUST_INHERITED. If no ancestor has an explicit state, the result is
            // NEUTRAL.
            certChain = getCertificateChain(cert);

            for (int i = 1; i < certChain.length; i++) {

                trustRecord = TrustStore.getTrustRecord(certChain[i]);

                if (trustRecord != null) {
                    trustProperties = trustRecord.getTrustProperties();
                    if (trustProperties.isTrusted()) {
                        return TrustStatus.TRUST_INHERITED;
                    }
                    if (trustProperties.isMistrusted()) {
                        return TrustStatus.MISTRUST_INHERITED;
                    }
                }

            }
        } // IF


        return TrustStatus.NEUTRAL;

    } // getTrustStatus




    /**
     * Looks only at the certificate's own record and builds no chain. getCertificateChain uses it
     * to rank competing parent candidates, and a missing record counts the same as a neutral one.
     */
    public static int getExplicitTrustStatus(X509Certificate cert) {

        TrustRecord trustRecord;
        TrustProperties trustProperties;


        trustRecord = TrustStore.getTrustRecord(cert);


        if (trustRecord != null) {
            trustProperties = trustRecord.getTrustProperties();
            if (trustProperties.isTrusted())
                return TrustStatus.TRUSTED;
            if (trustProperties.isMistrusted())
                return TrustStatus.MISTRUSTED;
            return TrustStatus.NEUTRAL;

        }

        return TrustStatus.NEUTRAL;



    } // getExplicitTrustStatus




    /**
     * Works out which purposes a certificate may be used for, in three stages. First, a trusted
     * record on the certificate itself gives the answer directly. Otherwise the purposes of the
     * nearest trusted ancestor are inherited. For an end-entity certificate, those inherited
     * purposes are then narrowed by its own key usage, extended key usage and key algorithm. Flags
     * are only ever set to true when they are copied, and only cleared while narrowing, so
     * anything not set keeps the value TrustedKeyUsage's constructor gives.
     */
    public static TrustedKeyUsage getTrustedKeyUsage(X509Certificate cert)
        throws TransientTmException {


        PurposeProperties pProps = null;
        TrustedKeyUsage result;
        TrustRecord trustRecord;
        X509Certificate[] certChain;
        boolean[] keyUsage;
        int eKeyUsage;
        boolean kU_is_present;
        boolean eKU_is_present;
        String keyAlgorithm;



        // first we look into the truststore, when record for this cert is available


        trustRecord = TrustStore.getTrustRecord(cert);
        If: {
            // An explicitly trusted record maps its purpose properties straight onto the result.
            // The certificate's own extensions and key algorithm are not consulted on this path.
            if ((trustRecord != null) && (trustRecord.getTrustProperties().isTrusted())) {

                pProps = trustRecord.getPurposeProperties();
                TrustedKeyUsage tKUsage = new TrustedKeyUsage();

                if (pProps.isDigitalSignature())
                    tKUsage.digitalSignature = true;

                if (pProps.isNonRepudiation())
                    tKUsage.nonRepudiation = true;

                // The five encipher-type purposes (key agreement, encipher only, decipher only,
                // key encipherment, data encipherment) collapse into the single encipherment flag;
                // this grouping is repeated in both branches below.
                if (pProps.isKeyAgreement() ||
                    pProps.isEncipherOnly() ||
                    pProps.isDecipherOnly() ||
                    pProps.isKeyEncipherment() ||
                    pProps.isDataEncipherment())
                    tKUsage.encipherment = true;

                if (pProps.isKeyCertSign())
                    tKUsage.keyCertSign = true;

                if (pProps.isCRLSign())
                    tKUsage.cRLSign = true;

                if (pProps.isWebServerAuthen())
                    tKUsage.webServerAuthen = true;

                if (pProps.isWebClientAuthen())
                    tKUsage.webClientAuthen = true;

                if (pProps.isCodeSigning())
                    tKUsage.codeSigning = true;

                if (pProps.isEMailProtection())
                    tKUsage.eMailProtection = true;

                if (pProps.isTimeStamping())
                    tKUsage.timeStamping = true;


                return tKUsage;

            }
        }

        // if there is no record for the certificate or the certificate
        // is not trusted, we must look into the trust store for trust
        // records which contains trustes records for certificates from
        // the chain

        If: {
            certChain = getCertificateChain(cert);
            // Index 0 is the certificate, already handled above. The loop stops at the first
            // ancestor with a trusted record, because pProps then becomes non-null. Mistrusted
            // ancestors are passed over here, unlike in getTrustStatus.
            for (int i = 1; ((i < certChain.length) && (pProps == null)); i++) {
                trustRecord = TrustStore.getTrustRecord(certChain[i]);

                if ((trustRecord != null) &&
                    (trustRecord.getTrustProperties().isTrusted())) {
                    pProps = trustRecord.getPurposeProperties();
                }

            }
        }



        If: {

            // With no trusted record anywhere in the chain the result is null, not a result with
            // every flag false.
            if (pProps == null) {
                return null;
            }

            // For a CA certificate the inherited purposes are copied unchanged. Only the
            // end-entity branch is narrowed further.
            result = new TrustedKeyUsage();

            // CA certificate
            if (TrustmanagerUtils.isCA(cert)) {

                if (pProps.isKeyAgreement() ||
                    pProps.isEncipherOnly() ||
                    pProps.isDecipherOnly() ||
                    pProps.isKeyEncipherment() ||
                    pProps.isDataEncipherment())
                    result.encipherment = true;

                if (pProps.isDigitalSignature())
                    result.digitalSignature = true;

                if (pProps.isNonRepudiation())
                    result.nonRepudiation = true;

                if (pProps.isKeyCertSign())
                    result.keyCertSign = true;

                if (pProps.isCRLSign())
                    result.cRLSign = true;

                if (pProps.isWebServerAuthen())
                    result.webServerAuthen = true;

                if (pProps.isWebClientAuthen())
                    result.webClientAuthen = true;

                if (pProps.isCodeSigning())
                    result.codeSigning = true;

                if (pProps.isEMailProtection())
                    result.eMailProtection = true;

                if (pProps.isTimeStamping())
                    result.timeStamping = true;

            } else {
                // end-entity certificate

                if (pProps.isKeyAgreement() ||
                    pProps.isEncipherOnly() ||
                    pProps.isDecipherOnly() ||
                    pProps.isKeyEncipherment() ||
                    pProps.isDataEncipherment())
                    result.encipherment = true;

                if (pProps.isDigitalSignature())
                    result.digitalSignature = true;

                if (pProps.isNonRepudiation())
                    result.nonRepudiation = true;

                if (pProps.isKeyCertSign())
                    result.keyCertSign = true;

                if (pProps.isCRLSign())
                    result.cRLSign = true;

                if (pProps.isWebServerAuthen())
                    result.webServerAuthen = true;

                if (pProps.isWebClientAuthen())
                    result.webClientAuthen = true;

                if (pProps.isCodeSigning())
                    result.codeSigning = true;

                if (pProps.isEMailProtection())
                    result.eMailProtection = true;

                if (pProps.isTimeStamping())
                    result.timeStamping = true;


                // getKeyUsage from the JDK certificate API returns null when the certificate
                // carries no key usage extension.
                kU_is_present = false;
                keyUsage = cert.getKeyUsage();

                if ((keyUsage != null)) {
                    kU_is_present = true;
                }

                eKU_is_present = false;
                // getExtKeyUsage packs the extension into ExtKeyUsageStatus bit flags. When the
                // extension is absent, the five application purposes (web server, web client, code
                // signing, e-mail, time stamping) keep their inherited values.
                eKeyUsage = TrustmanagerUtils.getExtKeyUsage(cert);

                // the lowest bit marks a missing extended key usage
                if ((eKeyUsage & ExtKeyUsageStatus.EXTENSION_MISSING) == 0) {
                    eKU_is_present = true;
                }


                // we found keyUsages, now we get the relevant information
                // from that
                if (kU_is_present) {

                    //digitalSignature
                    if (result.digitalSignature) {
                        // The indexes follow the X.509 KeyUsage bit order: 0 digitalSignature, 1
                        // nonRepudiation, 2 keyEncipherment, 3 dataEncipherment, 4 keyAgreement, 5
                        // keyCertSign, 6 cRLSign, 7 encipherOnly, 8 decipherOnly. A purpose
                        // survives only if it was inherited and the certificate also asserts the
                        // bit.
                        result.digitalSignature = keyUsage[0];
                    }

                    //nonRepudiation
                    if (result.nonRepudiation) {
                        result.nonRepudiation = keyUsage[1];
                    }

                    // Encipherment is only allowed when one of
                    // these is true:
                    if (result.encipherment) {
                        // Any one of the five encipher-type bits keeps encipherment. Example: the
                        // ancestor allows key encipherment and the certificate asserts only bit 4
                        // (keyAgreement), so encipherment stays true.
                        result.encipherment =
                            keyUsage[2] | keyUsage[3] | keyUsage[4] | keyUsage[7] | keyUsage[8];
                    }

                    // cRLSign
                    if (result.cRLSign) {
                        result.cRLSign = keyUsage[6];
                    }


                    // keyCertSign
                    if (result.keyCertSign) {
                        result.keyCertSign = keyUsage[5];
                    }

                } else {
                    // Without a key usage extension every inherited purpose is kept except
                    // nonRepudiation, which is cleared.
                    result.nonRepudiation = false;
                }


                // extended KeyUsage is present -> constrains our
                // purposes of keyUsage: a purpose it does not list is cleared
                if (eKU_is_present) {
                    // Each check clears a purpose whose ExtKeyUsageStatus bit is zero; the
                    // purposes are never set here, so the extension can only remove what was
                    // inherited.
                    if ((eKeyUsage & ExtKeyUsageStatus.EMAIL_PROTECTION) == 0) {
                        result.eMailProtection = false;
                    }

                    if ((eKeyUsage & ExtKeyUsageStatus.CODE_SIGNING) == 0) {
                        result.codeSigning = false;
                    }

                    if ((eKeyUsage & ExtKeyUsageStatus.TLS_WEB_SERVER_AUTHENTICATION) == 0) {
                        result.webServerAuthen = false;
                    }

                    if ((eKeyUsage & ExtKeyUsageStatus.TIME_STAMPING) == 0) {
                        result.timeStamping = false;
                    }

                    if ((eKeyUsage & ExtKeyUsageStatus.TLS_WEB_CLIENT_AUTHENTICATION) == 0) {
                        result.webClientAuthen = false;
                    }
                }


                // here we check additional constrains with the
                // key algorithm

                keyAlgorithm = TrustmanagerUtils.getKeyAlgorithm(cert);

                // A DSA key never keeps encipherment. A Diffie-Hellman key cannot sign, so it keeps
                // encipherment (key agreement) only.
                if (keyAlgorithm.startsWith("DSA")) {
                    // encipherment
                    result.encipherment = false;
                } else if (keyAlgorithm.startsWith("Diffie-Hellman")) {
                    // Diffie Hellman
                    result.digitalSignature = false;
                    result.nonRepudiation   = false;
                    result.keyCertSign      = false;
                    result.cRLSign          = false;
                    result.webServerAuthen  = false;
                    result.webClientAuthen  = false;
                    result.codeSigning      = false;
                    result.eMailProtection  = false;
                    result.timeStamping     = false;
                }

            }

        } // IF

        // Worked example for an end-entity RSA certificate. The trusted ancestor allows
        // digitalSignature, keyEncipherment, eMailProtection and codeSigning. The certificate's
        // key usage asserts bits 0 and 2, and its extended key usage lists only e-mail protection.
        // The result is digitalSignature, encipherment and eMailProtection true, while codeSigning
        // and nonRepudiation are false.
        return result;

    } // getTrustedKeyUsage(X509Certificate)




    /**
     * Only marks the trust store as changed in memory; nothing is written until a store method
     * runs.
     */
    public static void putTrustRecord(TrustRecord trustRecord) {
        modified_TrustStore = true;
        TrustStore.putTrustRecord(trustRecord);

    }


    /**
     * Imports a certificate in three places. The environment remembers its hash as the last
     * import, the cert store receives the certificate, and a new default trust record is created
     * only if none exists. An existing record is left as it is, so importing a known certificate
     * again keeps its trust settings.
     */
    public static void putCertificate(X509Certificate cert) {

        modified_TrustEnv = true;
        // Kept until getHashofLastImportedCert reads it, which also clears it.
        TrustEnv.lastImportedCert = TrustmanagerUtils.makeCertHash(cert);

        modified_CertStore = true;
        CertStore.putCertificate(cert);

        TrustRecord trustRecord = TrustStore.getTrustRecord(cert);
        if (trustRecord == null) {
            modified_TrustStore = true;
            trustRecord = new TrustRecord(cert);
            TrustStore.putTrustRecord(trustRecord);
        }


    } // putCertificate


    /**
     * A consuming read: the stored hash is returned once and then cleared, so a second call
     * returns null until the next import. TrustEnv is marked modified only when there was a hash
     * to clear.
     */
    public static byte[] getHashofLastImportedCert() {
        byte[] certHash = TrustEnv.lastImportedCert;
        if (certHash != null) {
            modified_TrustEnv = true;
            TrustEnv.lastImportedCert = null;
        }

        return certHash;
   }


    public static X509Certificate[] putCertificates(X509Certificate[] certArray)
        throws IOException {

        if ((certArray == null) || (certArray.length <= 0)) {
           return null;
        }


        // Each certificate goes through putCertificate in array order, so each gets the same
        // store, trust-record and last-import handling; the last element's hash is the one that
        // remains as the last import.
        for (int i = 0; i < certArray.length; i++) {
            putCertificate(certArray[i]);
        }

        return null;
   }


    /**
     * Queries the configured local directories and blocks until the query finishes, polling done()
     * every 50 ms. Once local directories have been marked unavailable, the method returns an
     * empty Vector without querying.
     */
    private static Vector getCertificatesFromLocalDirs()
        throws TransientTmException {

        if (!TrustEnv.localDirs_are_available) {
            return new Vector();
        }

        LocalLDAP localLDAP = new LocalLDAP();
        // 3: CA and end-entity certificates
        localLDAP.establishConnection(3);
        while (true) {
            if (localLDAP.done()) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new InternalError(e.getMessage());
            }
        }
        localLDAP.stop();
        Vector errorMessages = localLDAP.getErrorMessages();
        If: {
            // Errors are reported differently by mode. In the GUI the first error message is
            // thrown as a TransientTmException. Otherwise the local directories are switched off
            // for later calls, and the certificates fetched so far are still returned.
            if (errorMessages.size() > 0) {
                if (TrustEnv.isGUI)
                    throw new TransientTmException((String)errorMessages.elementAt(0));
                else
                    TrustEnv.localDirs_are_available = false;
            }
        } // IF

        return localLDAP.getCertificates();

    } // getCertificatesFromLocalDirs


    /**
     * Combines cert-store matches for an address with local-directory certificates whose e-mail
     * addresses include it; local matches are imported into the cert store as a side effect.
     */
    public static X509Certificate[] getCertificates(String email)
        throws TransientTmException {


        X509Certificate[] storeCerts = CertStore.getCertificates(email);
        Vector certVector = getCertificatesFromLocalDirs();
        // now all certificates from local dirs are in certVector
        // possible duplicates in certVector and storeCerts are
        // allowed


        int index = 0;
        // The index only advances when an element is kept, because removeElementAt shifts the
        // remaining elements down by one. Certificates without any e-mail address, or without a
        // matching one, are dropped.
        while(index < certVector.size()) {
            X509Certificate cert = (X509Certificate)certVector.elementAt(index);

            String[] emails = X500Utils.getEMail(cert);
            if ((emails != null) && (emails.length > 0)) {

                boolean email_found = false;

                for (int i = 0; i < emails.length; i++) {
                    // getEMail gives trimmed, lower-case addresses, compared as the cert store does
                    if (emails[i].equals(email.trim().toLowerCase())) {
                        email_found = true;
                    }
                }

                // Importing goes through putCertificate, so it sets the cert-store, environment
                // and possibly trust-store modified flags and replaces the last-imported hash.
                if (email_found) {
                    index++;
                    // store the certificate from the local dir in the
                    // cert store; importing a certificate that is
                    // already in the cert store is okay
                    putCertificate(cert);
                } else {
                    certVector.removeElementAt(index);
                }
            } else {
                // remove certificate
                certVector.removeElementAt(index);
            }
        }


        // Cert-store results come first, followed by the local-directory results. null is returned
        // only when both sources are empty and the store returned null; a store result that is an
        // empty array is returned as it is.
        if ((certVector.size() == 0) && (storeCerts == null)) {
            return null;
        } else if (certVector.size() == 0) {
            return storeCerts;
        } else if (storeCerts == null) {
            X509Certificate[] result = new X509Certificate[certVector.size()];
            for (int i = 0; i < certVector.size(); i++) {
                result[i] = (X509Certificate)certVector.elementAt(i);
            }

            return result;

        } else {

            X509Certificate[] result = new X509Certificate[storeCerts.length + certVector.size()];
            for (int i = 0; i < storeCerts.length; i++) {
                result[i] = storeCerts[i];
            }
            for (int i = storeCerts.length; i < storeCerts.length + certVector.size(); i++) {
                result[i] = (X509Certificate)certVector.elementAt(i - storeCerts.length);
            }
            return result;
        }
    } // getCertificates



    public static X509Certificate[] getCertificates(Name subject)
        throws TransientTmException {

        // An empty array from the store is turned into null, so callers only need a null check.
        X509Certificate[] storeCerts = CertStore.getCertificates(subject);

        if ((storeCerts != null) && (storeCerts.length > 0)) {
            return storeCerts;
        } else {
            return null;
        }

    } // getCertificates



    /**
     * Builds the chain from the certificate up toward a root, index 0 being the certificate
     * itself. Each step looks up candidates by issuer name and keeps those whose public key
     * verifies the current certificate's signature with the IAIK provider. The chain stops at a
     * root CA, at an explicitly trusted or mistrusted parent chosen among several, or when no
     * verifying parent is found.
     */
    public static X509Certificate[] getCertificateChain(X509Certificate cert)
        throws TransientTmException {

        // A root CA forms a one-element chain, with no lookup.
        if ((TrustmanagerUtils.isRootCA(cert))) {
            X509Certificate[] result = new X509Certificate[1];
            result[0] = cert;
            return result;
        }


        // iterative implementation

        X509Certificate[] certArray;
        X509Certificate[] result;

        boolean chain_end_found = false;
        Vector certVector = new Vector();
        certVector.addElement(cert);
        int index = 0;

        // index points at the element whose parent is searched next; it advances only when a new
        // non-final parent is appended.
        while(!chain_end_found) {

            Name issuer = (Name)(((X509Certificate)certVector
                .elementAt(index)).getIssuerDN());


            certArray = getCertificates(issuer);
            If: {
                if ((certArray == null) || (certArray.length == 0)) {
                    chain_end_found = true;
                    break If;
                }

                Vector parentCerts = new Vector();

                for (int i = 0; i < certArray.length; i++) {
                    // A SignatureException only means the candidate did not sign this certificate.
                    // Any other verification failure, such as an unsupported algorithm, aborts
                    // chain building with an unchecked InternalErrorException.
                    try {
                        ((X509Certificate)certVector.elementAt(index))
                            .verify(certArray[i].getPublicKey(), "IAIK");
                        parentCerts.addElement(certArray[i]);
                    } catch (SignatureException sE) {
                        // not signed by this candidate
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new InternalErrorException(e.getMessage());
                    }
                }


                // With several verifying parents, the explicit trust state picks one. A mistrusted
                // parent beats any other, a trusted parent beats neutral ones, and among neutral
                // parents the first found is used.
                if (parentCerts.size() > 1) {

                    // explicit trust: 2 = mistrusted, 1 = trusted, 0 = unknown
                    int explicitTrust = TrustStatus.NEUTRAL;
                    int parentTrust;


                    Vector parentCerts_important = new Vector();

                    // Each mistrusted parent replaces the list, so the last mistrusted one wins. A
                    // trusted parent replaces the list only while no mistrusted parent has been
                    // seen. Neutral parents are appended only while nothing better has been seen.
                    // Example: parents [N1, T1, N2, M1] give [N1], then [T1], then N2 is skipped,
                    // then [M1], so M1 is chosen.
                    for (int i = 0; i < parentCerts.size(); i++ ) {

                        parentTrust = getExplicitTrustStatus(
                            (X509Certificate)parentCerts.elementAt(i));

                        if (parentTrust == TrustStatus.MISTRUSTED) {

                            explicitTrust = TrustStatus.MISTRUSTED;

                            parentCerts_important.removeAllElements();
                            parentCerts_important.addElement(
                                parentCerts.elementAt(i));
                        }

                        if ((parentTrust == TrustStatus.TRUSTED) &&
                            (explicitTrust != TrustStatus.MISTRUSTED)) {

                            explicitTrust = TrustStatus.TRUSTED;

                            parentCerts_important.removeAllElements();
                            parentCerts_important.addElement(
                                parentCerts.elementAt(i));
                        }

                        if ((parentTrust == TrustStatus.NEUTRAL) &&
                            (explicitTrust == TrustStatus.NEUTRAL)) {

                            explicitTrust = TrustStatus.NEUTRAL;

                            parentCerts_important.addElement(
                                parentCerts.elementAt(i));
                        }

                    } // for

                    // An explicitly mistrusted or trusted parent ends the chain, because trust is
                    // decided there and nothing higher needs to be looked up.
                    if (explicitTrust == TrustStatus.MISTRUSTED) {

                        certVector.addElement(parentCerts_important
                           .elementAt(0));
                        chain_end_found = true;
                        break If;
                    }

                    if (explicitTrust == TrustStatus.TRUSTED) {

                       certVector.addElement(parentCerts_important
                           .elementAt(0));
                       chain_end_found = true;
                       break If;
                    }

                    // With only neutral parents the first one is appended, and the walk continues
                    // from it unless it is a root CA.
                    certVector.addElement(parentCerts_important
                        .elementAt(0));

                    if ((TrustmanagerUtils.isRootCA(
                        (X509Certificate)parentCerts_important
                        .elementAt(0)))) {

                       chain_end_found = true;
                       break If;
                    } // if

                    index++;
                    break If;
                } else {
                    // A single verifying parent is appended, and the walk continues from it unless
                    // it is a root CA. With none, the chain ends at the current certificate.
                    if (parentCerts.size() == 1) {
                        certVector.addElement(parentCerts.elementAt(0));

                        // is parent a root CA Certificate?
                        if ((TrustmanagerUtils.isRootCA(
                            (X509Certificate)parentCerts.elementAt(0)))) {
    
                            chain_end_found = true;
                            break If;
                        } // if
    
                        index++;
                        break If;
                    } else {
                        // there is no parent certificate in the cert store
                        chain_end_found = true;
                    } // if
                } // if
            } // IF
        } // while


        // The Vector is copied into an array in the same order, certificate first and topmost
        // issuer found last.
        result = new X509Certificate[certVector.size()];
        for (int i = 0; i < certVector.size(); i++) {
            result[i] = (X509Certificate)certVector.elementAt(i);
        }

        return result;

    } // getCertificateChain




    /**
     * Walks up one issuer at a time via getCACertificate until it reaches a certificate whose own
     * record is trusted. It returns the path from the certificate to that anchor, both included.
     * If a root CA or a certificate without a found issuer is reached before any trusted record,
     * the result is null.
     */
    public static X509Certificate[] getTrustedCertChain(X509Certificate cert)
        throws TransientTmException {

        boolean isTrusted = false;
        Vector certVector = new Vector();
        TrustRecord tR;



        X509Certificate chainElement = cert;

        // The certificate is added before its record is checked, so a directly trusted certificate
        // gives a one-element chain.
        while ((chainElement != null) && !isTrusted) {

            certVector.addElement(chainElement);

            tR = TrustStore.getTrustRecord(chainElement);

            if ((tR != null) && (tR.getTrustProperties().isTrusted())) {
                isTrusted = true;
            } else {
                chainElement = getCACertificate(chainElement);
            }
        }


        X509Certificate[] certChain;

        if (isTrusted) {
            certChain = new X509Certificate[certVector.size()];

            for (int i = 0; i < certVector.size(); i++) {
                certChain[i] = (X509Certificate)certVector.elementAt(i);
            }

            return certChain;
        }

        return null;

    } // getTrustedCertChain(X509Certificate)




    /**
     * Returns the first certificate stored under the issuer name whose public key verifies cert's
     * signature. A root CA has no issuer to return and gives null; a missing cert raises an
     * unchecked InternalErrorException.
     */
    public static X509Certificate getCACertificate(X509Certificate cert)
        throws TransientTmException {

        if (cert == null) {
            throw new InternalErrorException("Certificate must be specified. ");
        }

        if ((TrustmanagerUtils.isRootCA(cert))) {
            return null;
        } // if


        X509Certificate[] certArray;
        Name issuer = (Name)(cert.getIssuerDN());

        certArray = getCertificates(issuer);
        IF: {
            if ((certArray == null) || (certArray.length == 0)) {
                return null;
            }

            // Any exception from verify, not only a SignatureException, just moves on to the next
            // candidate. When several candidates verify, the earliest in the store's array wins.
            for (int i = 0; i < certArray.length; i++) {

                try {
                    cert.verify(certArray[i].getPublicKey(), "IAIK");
                    return certArray[i];
                } catch (Exception e) {
                    // try the next candidate
                }
            }
        }

        return null;

    } // getCACertificate(X509Certificate)




    /**
     * Both flags are set before removal, and the trust record is removed before the certificate
     * itself.
     */
    public static void removeCertificate(X509Certificate cert) {

        modified_CertStore = true;
        modified_TrustStore = true;

        TrustStore.removeTrustRecord(cert);
        CertStore.removeCertificate(cert);
    }



    public static void removeTrustRecord(TrustRecord trustRecord) {
        modified_TrustStore = true;
        TrustStore.removeTrustRecord(trustRecord);
    }



    /**
     * Collects the certificates to show, keyed by alias. Outside the GUI it returns every store
     * certificate plus local-directory certificates while those directories are available. In the
     * GUI the view settings choose the sources (local store, local directories) and the kind (CA,
     * end entity). If no source is selected, or no kind is selected in the GUI, an empty table is
     * returned.
     */
    public static Hashtable getCertificates()
        throws TransientTmException {

        if (( (!TrustEnv.isGUI) || (TrustEnv.isViewCACerts()) || (TrustEnv.isViewEECerts())) &&
              ((TrustEnv.isViewLocalCerts()) || TrustEnv.isViewLocalDirCerts())) {


            Hashtable certHashtable = null;


            // In the GUI with the local-store view off, an empty table is used instead, so only
            // local-directory certificates can appear.
            if ((!TrustEnv.isGUI) || (TrustEnv.isViewLocalCerts())) {
                certHashtable = CertStore.getCertificates();
            } else {
                certHashtable = new Hashtable();
            }


            if (TrustEnv.isGUI) {

                // Filtering happens only when exactly one of the two views is on, because the
                // outer condition already guarantees at least one in the GUI. The CA view drops
                // non-CA certificates and the end-entity view drops CA certificates.
                if (!(TrustEnv.isViewCACerts() && TrustEnv.isViewEECerts())) {

                    String key;
                    X509Certificate cert;
                    boolean isCACert;

                    Enumeration enumeration = certHashtable.keys();
                    while (enumeration.hasMoreElements()) {

                        key = (String)enumeration.nextElement();

                        cert = (X509Certificate)certHashtable.get(key);

                        isCACert = TrustmanagerUtils.isCA(cert);

                        if ((TrustEnv.isViewCACerts()) && (!isCACert)) {
                            certHashtable.remove(key);
                        }

                        if ((TrustEnv.isViewEECerts()) && (isCACert)) {
                            certHashtable.remove(key);
                        }
                    }
                }

            } // if


            int certType;
            LocalLDAP localLDAP;
            Vector errorMessages;
            Vector certs;

            X509Certificate cert;
            String alias;


            If: {
                // Local directories are queried outside the GUI while they are still available, or
                // in the GUI when the local-directory view is on; errors are handled as in
                // getCertificatesFromLocalDirs.
                if ((!TrustEnv.isGUI && TrustEnv.localDirs_are_available) || (TrustEnv.isViewLocalDirCerts())) {

                    // 3: CA and end-entity certificates, 2: CA only, 1: end-entity only
                    certType = 3;

                    // The certificate type narrows the directory query to match the GUI view: 2
                    // when only CA certificates are shown, 1 when only end-entity ones are shown,
                    // otherwise 3.
                    if (TrustEnv.isGUI && TrustEnv.isViewCACerts() && !TrustEnv.isViewEECerts()) {
                        certType = 2;
                    }

                    if (TrustEnv.isGUI && !TrustEnv.isViewCACerts() && TrustEnv.isViewEECerts()) {
                        certType = 1;
                    }


                    localLDAP = new LocalLDAP();
                    localLDAP.establishConnection(certType);
                    while (true) {
                        if (localLDAP.done()) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            throw new InternalError(e.getMessage());
                        }
                    }
                    localLDAP.stop();

                    errorMessages = localLDAP.getErrorMessages();

                    if (errorMessages.size() > 0) {
                        if (TrustEnv.isGUI) {
                            throw new TransientTmException((String)errorMessages.elementAt(0));
                        } else {
                            TrustEnv.localDirs_are_available = false;
                        }
                    }

                    certs = localLDAP.getCertificates();
                    for (int i = 0; i < certs.size(); i++) {
                        cert = (X509Certificate)certs.elementAt(i);
                        // The alias is the certificate hash in the cert store's form. An entry already
                        // in the table under the same alias is replaced.
                        alias = TrustmanagerUtils.byteArrayToString(TrustmanagerUtils.makeCertHash(cert));
                        certHashtable.put(alias, cert);
                    } // for

                } // if
            } // IF


            return certHashtable;
        }

        return  new Hashtable();


    } // getCertificates




    public TrustRecord[] getTrustRecords() {
        return null;
    }



    /**
     * Decides the revocation state of a certificate over its trusted chain. The chain is walked
     * from the trusted anchor down to the certificate, and each element is checked against stored
     * revocation info, then the local record, then a CRL. GOOD results for intermediate elements
     * let the walk continue. Fresh CRL results are written into trust records and saved at once
     * through store_if_necessary, which also writes any other pending changes and can throw an
     * unchecked InternalErrorException.
     */
    public static RevocationStatus getRevocationStatus(X509Certificate cert, Date date)
        throws TransientTmException, IOException, TrustmanagerException {

            RevocationInfo rInfo;
            TrustRecord[] trustArray;
            X509Certificate[] certChain;
            RevocationStatus remoteRStatus, localRStatus;

            if (cert == null) {
                throw new NullPointerException("Certificate must be specified when verifying revocation. ");
            }

            // Without a trusted path to an anchor, revocation is not checked at all and
            // CERTIFICATE_NOT_TRUSTED is returned.
            certChain = getTrustedCertChain(cert);
            if (certChain == null) {
                return new RevocationStatus(RevocationStatus.CERTIFICATE_NOT_TRUSTED, null, null, null, null, ReasonCode.unspecified, null);
            }

            // trustArray[i] is the record for certChain[i], or null when none exists. Only the
            // last element, the anchor, is sure to have one.
            trustArray = new TrustRecord[certChain.length];
            for (int i = 0; i < certChain.length; i++) {
                trustArray[i] = TrustStore.getTrustRecord(certChain[i]);
            }


            if (date == null) {
                date = TrustedTime.getCurrentTime();
            } else {
                // if explicit date is set, we take this date (if possible),
                //  but
                //
                // if ThisUpdate from TrustRecord is later than the date to
                // verify the certificate, we take (ThisUpdate + 1)
                //
                // if ThisUpdate from TrustRecord is available for the end
                // certificate, but not for all CAs in the chain, we take
                // the current time. it does not help to take the date + 1,
                // because there is no guarantie, taht there was no date
                // between date and ThisUpdate

                for (int i = 0; i < certChain.length; i++) {

                    // Trace: date = 1000 ms, chain [end entity, CA] with record dates 1500 and
                    // 1200. The end entity moves the date to 1501, and 1200 is not later, so 1501
                    // is used. Any element without a record resets the date to the trusted current
                    // time, though a later element can still move it past that.
                    If: {

                        if (trustArray[i] == null) {
                            date = TrustedTime.getCurrentTime();
                            break If;
                        }

                        Date trustRecordDate = trustArray[i].getDate();

                        if (trustRecordDate.getTime() > date.getTime()) {
                            date = new Date(trustRecordDate.getTime() + 1);
                            break If;
                        }

                    } // IF
                }
            } // IF


            // `certChain` contains in `certChain[i + 1]` the CA cert,
            // with wich `certChain[i]` is signed. so, be aware, that
            // the part of the chain, that for-loop iterates, differs
            // from from `certChain`-part we need to know the time of
            // the revocation date of the CA cert.


            // check, wich certificates are with certainty unrevoked,
            // until we get the an certificate with revocation info
            for (int i = (certChain.length - 1); i >= 0; i--) {

                // Revocation info already stored as revoked on any element ends the check at once,
                // without comparing against the date. An element other than index 0 adds its name
                // to show the revocation was inherited.
                If: {
                    if (trustArray[i] == null) {
                        break If;
                    }

                    rInfo = trustArray[i].getRevocationInfo();
                    if (rInfo == null) {
                        break If;
                    }

                    if (rInfo.isRevoked()) {

                        if (i == 0) {
                            return new RevocationStatus(RevocationStatus.REVOKED, null,
                                 null, rInfo.getRevokedSince(), rInfo.getInvalidSince(),
                                 rInfo.getReasonCode(), null);
                        } else {
                            return new RevocationStatus(RevocationStatus.REVOKED, null,
                                 null, rInfo.getRevokedSince(), rInfo.getInvalidSince(),
                                 rInfo.getReasonCode(), TrustmanagerUtils.getCertificateName(certChain[i]));
                        }
                    }
                } // IF


                // Checking is on unless disabled. The element's own record can disable it through
                // isRevVerificationSet, and its issuer's record (index i + 1) can disable it for
                // the certificates it issued. A missing record never disables checking.
                boolean verifyRevocation = true;

                if (trustArray[i] != null) {
                    if (!trustArray[i].getTrustProperties().isRevVerificationSet()) {
                        verifyRevocation = false;
                    }
                }


                if (i < certChain.length - 1) {
                    if (trustArray[i + 1] != null) {
                        if (!trustArray[i + 1].getTrustProperties().isRevVerificationIssuedCerts()) {
                            verifyRevocation = false;
                        }
                    }
                }


                // Verify Revocation Status
                if (verifyRevocation) {

                    localRStatus = null;

                    // The local record is consulted only when one exists and does not demand the
                    // latest info; otherwise the CRL path is taken directly.
                    if ((trustArray[i] != null) && !trustArray[i].getTrustProperties().isAlwaysGetLatestRevInfo()) {

                        localRStatus = getLocalRevocationInfo(certChain[i], date);
                        // Note: if the local revocation info does not show the
                        //   certificate as unrevoked, the remote revocation info
                        //   is tried

                        if (localRStatus.status == RevocationStatus.REVOKED) {
                            if ( i > 0 ) {
                                localRStatus.inherited_from = TrustmanagerUtils.getCertificateName(certChain[i]);
                            }
                            return localRStatus;
                        }
                    }

                    // A locally GOOD intermediate needs no CRL lookup and the walk moves on to the
                    // next lower element; at index 0 it is the final answer.
                    if ((localRStatus != null) && (localRStatus.status == RevocationStatus.GOOD)) {

                        if (i == 0) {
                            // the end certificate may be unrevoked now
                            return localRStatus;
                        }

                    } else {

                        // Reached when there is no local status, or when the local status is
                        // neither GOOD nor REVOKED, for example out of date or not available.
                        remoteRStatus = getRemoteRevocationInfo(
                            certChain[i], date);

                        // A GOOD CRL result is stored as unrevoked, dated with the checking date
                        // and valid until the status's validity end, creating a trust record if
                        // none existed.
                        if (remoteRStatus.status == RevocationStatus.GOOD) {

                            rInfo = new RevocationInfo();
                            rInfo.clearRevoked();
                            rInfo.setThisUpdate(date);
                            rInfo.setNextUpdate(remoteRStatus.status_valid_till);


                            if (trustArray[i] == null) {
                                trustArray[i] = new TrustRecord(certChain[i]);
                            }

                            trustArray[i].setRevocationInfo(rInfo);
                            putTrustRecord(trustArray[i]);

                            store_if_necessary();

                            if (i == 0) {
                                // the end certificate may be unrevoked now
                                return remoteRStatus;
                            }

                        } else { // revoked or no usable revocation info

                            // Besides REVOKED, any other CRL status, such as not available or out
                            // of date, also ends the whole check at this element. This happens for
                            // a CA too, for example when getRemoteRevocationInfo finds no issuer
                            // certificate for it.
                            if (remoteRStatus.status == RevocationStatus.REVOKED) {

                                rInfo = new RevocationInfo();
                                rInfo.setRevoked();
                                rInfo.setThisUpdate(date);
                                rInfo.setRevokedSince(remoteRStatus.revoked_since);
                                rInfo.setInvalidSince(remoteRStatus.invalid_since);
                                rInfo.setReasonCode(remoteRStatus.reasonCode);


                                if (trustArray[i] == null) {
                                    trustArray[i] = new TrustRecord(certChain[i]);
                                }

                                trustArray[i].setRevocationInfo(rInfo);
                                putTrustRecord(trustArray[i]);

                                store_if_necessary();

                                if ( i > 0 ) {
                                    // The revoked case names the CA by its first common name,
                                    // while the other inherited cases use getCertificateName.
                                    String[] cNs = X500Utils.getCommonName(certChain[i]);
                                    remoteRStatus.inherited_from = cNs[0];
                                }
                                return remoteRStatus;
                            } else {
                                if ( i > 0 ) {
                                    remoteRStatus.inherited_from = TrustmanagerUtils.getCertificateName(certChain[i]);
                                }
                                return remoteRStatus;
                            }
                        }

                    }
                } else {
                    // A disabled check on an intermediate just moves on; only at index 0 does it
                    // become VERIFICATION_NOT_SET.
                    if (i == 0) {
                        // means, the margin condition is satisfied,
                        // that revocation check is not desired
                        return new RevocationStatus(RevocationStatus.VERIFICATION_NOT_SET, null, null, null, null, ReasonCode.unspecified, null);
                    }

                } // IF
            }

            throw new InternalErrorException("Verifying Revocation status failed. ");

  } // getRevocationStatus




    /**
     * Evaluates the stored revocation info of a certificate's trust record at date, where null
     * means the trusted current time. A missing record or missing info gives
     * REV_INFO_NOT_AVAILABLE.
     */
    protected static RevocationStatus getLocalRevocationInfo(X509Certificate cert, Date date) {

        TrustRecord tR;
        RevocationInfo rI;

        if (cert == null) {
            throw new NullPointerException("Certificate must be specified. ");
        }

        if (date == null) {
            date =  TrustedTime.getCurrentTime();
        }

        tR = TrustStore.getTrustRecord(cert);
        if (tR == null) {
            return new RevocationStatus(RevocationStatus.REV_INFO_NOT_AVAILABLE, null, null, null, null, ReasonCode.unspecified, null);
        }

        rI = tR.getRevocationInfo();
        if (rI == null) {
            return new RevocationStatus(RevocationStatus.REV_INFO_NOT_AVAILABLE, null, null, null, null, ReasonCode.unspecified, null);
        }

        RevocationStatus rStatus = new RevocationStatus();

        if (rI.isRevoked()) {

            rStatus.revoked_since = rI.getRevokedSince();
            rStatus.invalid_since = rI.getInvalidSince();
            rStatus.reasonCode = rI.getReasonCode();


            // A revoked record counts as REVOKED only strictly after the revocation time. Example:
            // revoked since 100 ms, date 100 gives GOOD and date 101 gives REVOKED. Both cases
            // carry the revocation and invalidity times and the reason code.
            if (date .getTime() > rStatus.revoked_since.getTime()) {
                rStatus.status = RevocationStatus.REVOKED;
            } else {
                rStatus.status = RevocationStatus.GOOD;
            }

            return rStatus;
        }

        // Unrevoked info is fresh only while nextUpdate is strictly later than date. Example:
        // nextUpdate 500, date 499 gives GOOD valid until 500, and date 500 gives
        // REV_INFO_OUT_OF_DATE since 500.
        if (rI.getNextUpdate().getTime() > date.getTime()) {

            rStatus.status = RevocationStatus.GOOD;
            rStatus.status_valid_till = rI.getNextUpdate();

            return rStatus;
        } else {
            rStatus.status = RevocationStatus.REV_INFO_OUT_OF_DATE;
            rStatus.rev_info_out_of_date_since = rI.getNextUpdate();

            return rStatus;
        }

    } // getLocalRevocationInfo




    /**
     * Checks a certificate against a CRL obtained from CRLManager, at date, where null means the
     * trusted current time. Without an issuer certificate, or without a CRL, the result is
     * REV_INFO_NOT_AVAILABLE.
     */
    protected static RevocationStatus getRemoteRevocationInfo(X509Certificate cert, Date date)
        throws TransientTmException, TrustmanagerException {


        X509CRL crl;
        X509Certificate cACert;

        if (cert == null) {
            throw new NullPointerException("There is no certificate specified. ");
        }



        if (date == null) {
            date =  TrustedTime.getCurrentTime();
        }


        crl = null;


        // Only the presence of the issuer certificate is required here; the CRL itself is fetched
        // for the end certificate.
        cACert = getCACertificate(cert);
        if (cACert == null) {
            return new RevocationStatus(RevocationStatus.REV_INFO_NOT_AVAILABLE, null, null, null, null, ReasonCode.unspecified, null);
        }


        // A TransientTmException while fetching is treated like a missing CRL.
        try {
            crl = CRLManager.getCRL(cert);
        } catch (TransientTmException e) {
          // ignore exception
        }


        if (crl == null)
            return new RevocationStatus(RevocationStatus.REV_INFO_NOT_AVAILABLE, null, null, null, null, ReasonCode.unspecified, null);

        if (crl.isRevoked(cert)) {

            RevocationStatus rStatus = new RevocationStatus();
            RevokedCertificate  crlEntry = (RevokedCertificate) crl.getRevokedCertificate(cert.getSerialNumber());

            rStatus.revoked_since = crlEntry.getRevocationDate();

            // A CRL entry dated after the checking date means the certificate was still good then.
            // Unlike the local check, a revocation time equal to the date already counts as
            // REVOKED.
            if (rStatus.revoked_since.getTime() > date.getTime()) {
                rStatus.status = RevocationStatus.GOOD;
            } else {
                rStatus.status = RevocationStatus.REVOKED;
            }

            rStatus.invalid_since =  null;

            // Any failure reading the reason code, including an entry without that extension,
            // leaves reasonCode as the no-argument RevocationStatus constructor set it.
            try {
                ReasonCode reasonCode = (ReasonCode)crlEntry.getExtension(ReasonCode.oid);
                rStatus.reasonCode = reasonCode.getReasonCode();
            } catch (Exception e) {
                // no reason code available
            }

            return rStatus;
        }


        Date cRLDate = crl.getNextUpdate();

        // For a certificate not on the CRL, freshness depends on the CRL's nextUpdate. A
        // nextUpdate earlier than the date gives REV_INFO_OUT_OF_DATE; an equal or later one gives
        // GOOD.
        if (cRLDate.getTime() < date.getTime()) {
            return  new RevocationStatus(RevocationStatus.REV_INFO_OUT_OF_DATE, null, cRLDate, null, null, ReasonCode.unspecified, null);
        } else {
            return new RevocationStatus(RevocationStatus.GOOD, cRLDate, null, null, null, ReasonCode.unspecified, null);
        }


    } // getRemoteRevocationInfo




    public static int getExpirationWarningPeriod() {
        return TrustEnv.getExpirationWarningPeriod();
    }



    /**
     * Only marks TrustEnv as changed; the new period is kept in memory until a store method writes
     * it.
     */
    public static void setExpirationWarningPeriod(int days) {
        modified_TrustEnv = true;
        TrustEnv.setExpirationWarningPeriod(days);
    }



    public static synchronized String getImportDirectory() {
        return TrustEnv.getImportDirectory();
    }



    /**
     * The directory setters below follow the same rule: set the TrustEnv flag, then delegate.
     */
    public static synchronized void setImportDirectory(String dir) {
        modified_TrustEnv = true;
        TrustEnv.setImportDirectory(dir);
    }




    public static synchronized String getExportDirectory() {
        return TrustEnv.getExportDirectory();
    }



    public static synchronized void setExportDirectory(String dir) {
        modified_TrustEnv = true;
        TrustEnv.setExportDirectory(dir);
    }




    public static String[][] getLocalDirectories() {
        return TrustEnv.getLocalDirectories();
    }



    /**
     * Adding, removing or reordering local or global directories each marks TrustEnv as modified
     * before delegating.
     */
    public static void addLocalDirectory(String url, String dn, String userName, char[] pwd, String version) {

        modified_TrustEnv = true;

        TrustEnv.addLocalDirectory(url, dn, userName, pwd, version);
    }



    public static void removeLocalDirectory(int index) {

        modified_TrustEnv = true;

        TrustEnv.removeLocalDirectory(index);
    }



    public static void swapLocalDirectories(int firstIndex, int secondIndex) {

        modified_TrustEnv = true;

        TrustEnv.swapLocalDirectories(firstIndex, secondIndex);
    }



    public static String[][] getGlobalDirectories() {
        return TrustEnv.getGlobalDirectories();
    }



    public static void addGlobalDirectory(String url, String dn, String userName, char[] pwd, String version) {

        modified_TrustEnv = true;
        TrustEnv.addGlobalDirectory(url, dn, userName, pwd, version);
    }



    public static void removeGlobalDirectory(int index) {

        modified_TrustEnv = true;
        TrustEnv.removeGlobalDirectory(index);
    }




    public static void swapGlobalDirectories(int firstIndex, int secondIndex) {
        modified_TrustEnv = true;
        TrustEnv.swapGlobalDirectories(firstIndex, secondIndex);
    }





    /**
     * Classifies the certificate at date, where null means the trusted current time, checking in
     * order: not yet valid, expired, expiring soon, valid. Both validity bounds count as valid,
     * because the comparisons are strict.
     */
    public static int getValidityStatus(X509Certificate cert, Date date)
        throws TransientTmException {

        long beginOfValidity = cert.getNotBefore().getTime();
        long endOfValidity = cert.getNotAfter().getTime();

        long validationDate;
        if (date == null) {
            validationDate = TrustedTime.getCurrentTime().getTime();
        } else {
            validationDate = date.getTime();
        }

        // Days are converted to milliseconds in long arithmetic. Example: 30 days gives
        // 2,592,000,000 ms, which would exceed the int range if multiplied as int.
        long expirationWarningPeriod =
            (long) getExpirationWarningPeriod() * 86400000;


        if (validationDate < beginOfValidity) {
            return ValidityStatus.NOT_VALID_YET;
        }

        if (validationDate > endOfValidity) {
            return ValidityStatus.EXPIRED;
        }

        // Example: notAfter on day 100 with a 30-day period. Day 75 is EXPIRING_SOON, exactly day
        // 70 is still VALID, and day 101 is EXPIRED.
        if (validationDate > (endOfValidity - expirationWarningPeriod)) {
            return ValidityStatus.EXPIRING_SOON;
        }

        return ValidityStatus.VALID;

    } // getValidityStatus






    /**
     * Gathers every e-mail address from cert-store certificates, both from the subject's
     * emailAddress attribute and from rfc822Name entries of the subject alternative name.
     * Addresses are trimmed and lower-cased so that case variants merge into one entry.
     */
    public static String[] getEmailAdresses() {

        X509Certificate cert;

        String[] emailAddresses;

        Hashtable certs = CertStore.getCertificates();
        Hashtable emails_cl = new Hashtable(); // keyed by address, so there are no duplicates


        Enumeration enumeration = certs.elements();
        while (enumeration.hasMoreElements()) {

            cert = (X509Certificate) enumeration.nextElement();

            Name subject = (Name)cert.getSubjectDN();

            emailAddresses = subject.getRDNs(ObjectID.emailAddress);
            If: {
                if ((emailAddresses == null) || (emailAddresses.length <= 0)) {
                    break If;
                }

                for(int i = 0; i < emailAddresses.length; i++) {

                    String email = emailAddresses[i];

                    email = email.trim();
                    email = email.toLowerCase();
                    emails_cl.put(email, email);
                }
            }

            // Any exception while reading the subject alternative name skips only that extension;
            // the subject addresses already gathered for the certificate stay.
            try {
                SubjectAltName subAlt = (SubjectAltName)cert
                    .getExtension(SubjectAltName.oid);
                If: {
                    if (subAlt != null) {
                        GeneralNames generalNames = subAlt.getGeneralNames();
                        Enumeration generalNames_enum = generalNames.getNames();

                        GeneralName generalName;
                        while (generalNames_enum.hasMoreElements()) {
                            generalName = (GeneralName)generalNames_enum
                                .nextElement();
                            if (generalName.getType() == GeneralName
                                .rfc822Name) {

                                String email = (String)generalName.getName();

                                email = email.trim();
                                email = email.toLowerCase();
                                emails_cl.put(email, email);
                            }
                        } // while
                    }
                } // IF
            } catch (Exception e) {
                // skip certificates with unreadable subject alternative names
            }

        } // while




        // The order of the returned addresses is the Hashtable's enumeration order, so it is
        // unspecified. When no address was found at all, the result is null rather than an empty
        // array.
        int number = emails_cl.size();

        If: {
            if (number > 0) {
                String[] result = new String[number];

                Enumeration result_enum = emails_cl.elements();

                int i = 0;

                while(result_enum.hasMoreElements()) {
                    result[i] = (String) result_enum.nextElement();
                    i++;
                }

                return result;
            } // if
        } // IF


        return null;

    } // getEmailAdresses






    /**
     * Marks the CRL manager as modified and stores the LDAP and HTTP locations for the
     * certificate.
     */
    public static void setDistributionPoint(X509Certificate cert, String ldapUrl, String distinguishedName, String httpUrl) {
        modified_CRLManager = true;
        CRLManager.setDistributionPoint(cert, ldapUrl, distinguishedName, httpUrl);
    }




    public static CRLDistributionPoint getDistributionPoint(X509Certificate cert) {

        return CRLManager.getDistributionPoint(cert);
    }




    public static void putCRL(X509CRL crl)
        throws IOException {

        CRLManager.putCRL(crl);
    }



    public static Hashtable getDistributionPoints() {

        return CRLManager.getDistributionPoints();
    }




    /**
     * The distribution point is identified by an issuer string, and the CRL manager is marked
     * modified.
     */
    public static void removeCRLDistributionPoint(String issuer) {
        modified_CRLManager = true;
        CRLManager.removeCRLDistributionPoint(issuer);
    }




}
