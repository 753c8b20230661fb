package alvitor.https;

import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.Util;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Methods for issuing a PreApproval Certificate.
 */

public class PreApproval extends Connection {

    // Response received from CA
    private Response response;
    // Properties supplied by user
    private HttpsProperties properties;

    /**
     * Creates a new API shell for the PreApproval functionality.
     * @param properties an <code>HttpsProperties</code> object containing the
     *          CA URL, the user ID, password, and the Response Table.
     * @param trustCA a <code>TrustCACertificate</code> object which holds
     *          the Certificate Authority's certificate.
     * @param clientCA a <code>SendClientCertificate</code> object which
     *          holds the client certificate.
     * @exception HttpsException thrown if the properties are not valid.
     */

    public PreApproval(HttpsProperties properties,
                       TrustCACertificate trustCA,
                       SendClientCertificate clientCA) throws HttpsException {
        try {
            properties.validate();
        } catch (HttpsException hx) {
            throw hx;
        }

        this.properties = properties;
        setBaseUrl(properties.getUrlCA());

        installTrustCACertificate(trustCA);
        installClientCertificate(clientCA);

        response = new Response(properties.getResponseTable());
        setUseridPassword(properties.getUserID(), properties.getPassword());
    }

    public String getVersion() {
        return decode("");
    }

    public String getData() {
        return decode("");
    }

    /**
     * This is a wrapper for the request with the default PreApproval URI.
     * @param csr a <code>CertificateRequest</code> object holding the PKCS10
     *          content.
     * @param certReqType the certificate request type.
     * @param certReqOrig a Certificate Request Originator string, may be null.
     * @param ident an <code>IdentContainer</code> containing the Identity
     *          information, such as the Common Name, Organization Unit, etc.
     *          May be null.
     * @return the Response of the server.
     * @exception HttpsException is thrown if the server response could not
     *          be handled.
     * @exception IOException is thrown if there is a network related problem.
     */
    public Response requestCertificate(CertificateRequest csr,
                                       int certReqType,
                                       String certReqOrig,
                                       IdentContainer ident)
            throws HttpsException, IOException {
        return sendRequest(csr, certReqType, certReqOrig, ident,
                           shell.getPreApprovalRequest());
    }

    /**
     * This is a general request method.
     * @param csr a <code>CertificateRequest</code> object holding the PKCS10
     *          content.
     * @param certReqType the certificate request type.
     * @param certReqOrig a Certificate Request Originator string, may be null.
     * @param ident an <code>IdentContainer</code> containing the Identity
     *          information, such as the Common Name, Organization Unit, etc.
     *          May be null.
     * @param url a <code>String</code> containing the URI to which the
     *          request will be directed.
     * @return the Response of the server.
     * @exception HttpsException is thrown if the server response could not
     *          be handled.
     * @exception IOException is thrown if there is a network related problem.
     */
    public Response requestCertificate(CertificateRequest csr,
                                       int certReqType,
                                       String certReqOrig,
                                       IdentContainer ident,
                                       String url)
            throws HttpsException, IOException {
        return sendRequest(csr, certReqType, certReqOrig, ident, url);
    }

    /**
     * This method sends the HTTPS request for PreApproval.
     * @param csr a <code>CertificateRequest</code> object holding the PKCS10
     *          content.
     * @param certReqType the certificate request type.
     * @param certReqOrig a Certificate Request Originator string, may be null.
     * @param ident an <code>IdentContainer</code> containing the Identity
     *          information, such as the Common Name, Organization Unit, etc.
     *          May be null.
     * @param url a <code>String</code> containing the URI to which the
     *          request will be directed.
     * @return the Response of the server.
     * @exception HttpsException is thrown if the server response could not
     *          be handled.
     * @exception IOException is thrown if there is a network related problem.
     */

    private Response sendRequest(CertificateRequest csr,
                                 int certReqType,
                                 String certReqOrig,
                                 IdentContainer ident,
                                 String url)
            throws HttpsException, IOException {

        String request = new String(Util.Base64Encode(csr.toByteArray()));
        String content = decode("");
        content += URLEncoder.encode(request);
        if (certReqOrig != null) {
            content += (decode("") +
                        URLEncoder.encode(certReqOrig));
        }
        content += (decode("") + certReqType);

        if (ident != null)
            content += ident.getIdentParameters();

        try {
            openRequest(url);
        } catch (IOException iox) {
            throw iox;
        }

        sendRequestBody(content);

        try {
            response.parse(readResponse());
        } catch (HttpsException hx) {
            throw hx;
        }
        return response;
    }

    // Decodes an obfuscated string by XOR with a five-value repeating key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 33;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars);
    }

}
