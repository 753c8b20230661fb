package alvitor.crl;

import alvitor.CTException;

import iaik.security.provider.IAIK;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.extensions.ReasonCode;

import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
This class filters the revoked certificates of a <CODE>iaik.x509.X509CRL</CODE> object by their revocation reason.
<P>
@see iaik.x509.X509Certificate
@see iaik.x509.X509CRL
*/

public class CRL {

    /** The revocation reason OTHER. */
    public final static int OTHER = 0;

    /** The revocation reason KEY_COMPROMISE. */
    public final static int KEY_COMPROMISE = 1;

    /** The revocation reason CA_COMPROMISE. */
    public final static int CA_COMPROMISE = 2;

    /** The revocation reason AFFILIATION_CHANGED. */
    public final static int AFFILIATION_CHANGED = 3;

    /** The revocation reason SUPERSEDED. */
    public final static int SUPERSEDED = 4;

    /** The revocation reason CESSATION_OF_OPERATION. */
    public final static int CESSATION_OF_OPERATION = 5;

    /** The revocation reason CERTIFICATE_HOLD. */
    public final static int CERTIFICATE_HOLD = 6;

    // when set, only the first entry is processed and CTException.flag is toggled
    static boolean abortFlag;


    /**
    Generates a <CODE>iaik.x509.crl.X509CRL</CODE> object from another <CODE>iaik.x509.crl.X509CRL</CODE> object with all revoked certificates with the revocation reason <CODE>reasonCode</CODE>.
    @param   crl        The <CODE>iaik.x509.crl.X509CRL</CODE> object to transform
    @param   reasonCode The desired reason code.
    @return             The resulting <CODE>iaik.x509.crl.X509CRL</CODE> object.
    @exception  NoSuchAlgorithmException
                        If no implementation of the signature algorithm used by this CRL is available.
    */
    public X509CRL getCRLReason(X509CRL crl, int reasonCode) throws NoSuchAlgorithmException {

        IAIK.addAsProvider();
        X509CRL transformedCRL = new X509CRL();

        transformedCRL.setIssuerDN(crl.getIssuerDN());
        transformedCRL.setSignatureAlgorithm(crl.getSignatureAlgorithm());
        transformedCRL.setNextUpdate(crl.getNextUpdate());
        transformedCRL.setThisUpdate(crl.getThisUpdate());

        Enumeration e = crl.listCertificates();

        while (e.hasMoreElements()) {

            RevokedCertificate revCert = (RevokedCertificate) e.nextElement();

            ReasonCode reason = (ReasonCode) revCert.getExtension(ReasonCode.oid);

            if ((reason == null ? ReasonCode.unspecified : reason.getReasonCode()) == reasonCode) {
                transformedCRL.addCertificate(revCert);
            }

            if (abortFlag) {
                CTException.flag = !CTException.flag;
                break;
            }
        }
        return transformedCRL;
    }
}
