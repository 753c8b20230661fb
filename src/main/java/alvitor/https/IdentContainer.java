/*
 * Holds the identity and info data for a certificate request. Identity data lives in a flat Vector
 * of alternating key and value entries, and info data lives in a two-row String array. parseIdent
 * splits a server key/value vector into these two stores by key prefix. The setters replace one
 * identity pair at a time. getIdentParameters and buildQuery join key and URL-encoded value pairs
 * into request text. buildQuery, getInfoValue and toString read info, so parseIdent must run
 * before they are called.
 */
package alvitor.https;

import java.net.URLEncoder;
import java.util.Objects;
import java.util.Vector;

/**
 * This class is the container for the request data. It is used by
 * API users for the certificate identity information.
 */

public class IdentContainer {

    /**
     * Even indexes hold keys and the following odd index holds that key's value. Values may be
     * null, and the getters read every entry through toString.
     */
    private Vector identRequest = new Vector();
    /**
     * Row 0 holds keys and row 1 holds values, one column per pair, in the order parseIdent met
     * them. parseIdent is the only method that assigns this field.
     */
    private String info[][];

    public String getVersion() {
        return decode("");
    }

    public String getData() {
        return decode("");
    }

    public String[][] getIdent() {
        // There is one column per pair. For example, 6 vector elements give 3 columns, and the
        // pair starting at index 4 lands in column 2.
        String out[][] = new String[2][identRequest.size() / 2];

        for (int i = 0; i < identRequest.size(); i += 2) {
            out[0][i / 2] = identRequest.elementAt(i).toString();
            // Objects.toString with a null default keeps a missing value as null rather than the
            // text "null".
            out[1][i / 2] = Objects.toString(identRequest.elementAt(i + 1), null);
        }
        return out;
    }

    public void setIdentRequest(Vector _identRequest) {
        // The vector is kept by reference, not copied, so later setter calls change the caller's
        // vector too.
        identRequest = _identRequest;
    }

    public String getIdentParameters() {
        String ident = "";

        for (int i = 0; i < identRequest.size(); i += 2) {
            // Pairs whose value is null or empty add nothing, so an unset field cannot leave a
            // bare key in the parameters.
            if (identRequest.elementAt(i + 1) != null &&
                    !identRequest.elementAt(i + 1).toString().equals("")) {
                ident += (("" + identRequest.elementAt(i)) + "" + URLEncoder.encode(identRequest.elementAt(i + 1).
                        toString()));
            }
        }
        return ident;
    }

    public String[][] getInfo() {
        return info;
    }

    void parseIdent(Vector _info) throws HttpsException {
        // The identity vector is rebuilt from scratch, which discards anything set earlier through
        // the setters or setIdentRequest.
        identRequest = new Vector();
        Vector info = new Vector();
        String key;

        // Separate the info data from the identity data
        for (int i = 0; i < _info.size(); i += 2) {
            key = _info.elementAt(i).toString();
            // Keys with the identity prefix go into the identity vector,
            if (key.startsWith(decode(""))) {
                identRequest.addElement(key);
                identRequest.addElement(_info.elementAt(i + 1));
            } else if (!key.startsWith(decode(""))) {
                // all other keys go into the info vector.
                info.addElement(key);
                info.addElement(_info.elementAt(i + 1));
            }
        }

        if (identRequest.size() == 0) {
            // A response with no identity pairs is rejected with error code 608 before info is
            // replaced, so the old info array survives the failure.
            throw new HttpsException(608);
        }
        this.info = new String[2][info.size() / 2];

        for (int i = 0; i < info.size(); i += 2) {
            this.info[0][i / 2] = info.elementAt(i).toString();
            this.info[1][i / 2] = Objects.toString(info.elementAt(i + 1), null);
        }
    }

    String buildQuery() throws HttpsException {
        // The flag is read once, so one call builds the whole query in a single mode.
        boolean debug = HttpsException.debug;
        String response = "";
        String refNum = getInfoValue(decode(""));
        if (!debug) {
            if (refNum != null && !debug) {
                // Outside debug mode, error 600 is thrown when the reference number matches this
                // constant. An absent reference number skips the check.
                if (refNum.equals(decode(""))) {
                    throw new HttpsException(600);
                }
                response += "";
            }
        } else {
            // In debug mode the text starts with the reference number itself instead of the prefix
            // used in normal mode.
            response = refNum;
        }

        // This flag stays false until the first entry is written, so a separator goes only between
        // entries and never before the first one.
        boolean needsSeparator = false;
        for (int i = 0; i < info[0].length; i++) {
            // Outside debug mode, empty or null info values are dropped, just as in
            // getIdentParameters.
            if (!debug && (info[1][i] == null || info[1][i].equals(""))) {
                continue;
            }
            if (needsSeparator) {
                response += "";
            }
            response += (info[0][i] + "" + URLEncoder.encode(info[1][i]));
            needsSeparator = true;
            // In debug mode only the first info entry is used
            if (debug) {
                break;
            }
        }

        // Identity pairs follow all info entries and share the same separator flag, so the first
        // identity pair gets a separator only if an info entry came before it.
        for (int i = 0; i < identRequest.size(); i += 2) {
            // In debug mode the query ends before any identity entry
            if (debug) {
                return response;
            }
            if (!debug && (identRequest.elementAt(i + 1) == null ||
                    identRequest.elementAt(i + 1).toString().equals(""))) {
                continue;
            }
            if (needsSeparator) {
                response += "";
            }
            response += (identRequest.elementAt(i) + "" + URLEncoder.encode(identRequest.
                    elementAt(i + 1).toString()));
            needsSeparator = true;
        }
        return response;
    }

    public void setCertReqType(int certReqType) {
        // Removing first and then appending keeps one pair per key but moves that pair to the end.
        // For example, calling setCommonName twice puts the common name after any pairs set
        // between the two calls.
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        // String concatenation stores the number in decimal, so 3 becomes "3".
        identRequest.addElement("" + certReqType);
    }

    public void setCertOrig(int certOrig) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement("" + certOrig);
    }

    public void setCommonName(String commonName) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(commonName);
    }

    public void setOrgName(String orgName) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(orgName);
    }

    public void setOrgUnit1(String orgUnit1) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(orgUnit1);
    }

    public void setOrgUnit2(String orgUnit2) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(orgUnit2);
    }

    public void setOrgCountry(String orgCountry) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(orgCountry);
    }

    public void setBeginDate(String beginDate) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(beginDate);
    }

    public void setEndDate(String _endDate) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_endDate);
    }

    public void setIdentEmail(String email) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(email);
    }

    public void setIdentEmail_flag(boolean _identEmail_flag) {
        removeIdent(decode(""));
        // With false, the pair is only removed. With true, both the key and the value come from
        // decoded constants.
        if (_identEmail_flag) {
            identRequest.addElement(decode(""));
            identRequest.addElement(decode(""));
        }
    }

    public void setIdentPin(String pin) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(pin);
    }

    public void setIdentPrbac_nation(String _ident_prbac_nation) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_prbac_nation);
    }

    public void setIdentDns(String _ident_dns) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_dns);
    }

    public void setIdentUri(String identUri) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(identUri);
    }

    public void setIdentIp_Address(String _ident_ip_addr) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_ip_addr);
    }

    public void setIdentEdi_Pn1(String _ident_edi_pn1) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_pn1);
    }

    public void setIdentEdi_Asg1(String _ident_edi_asg1) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_asg1);
    }

    public void setIdentEdi_Pn2(String _ident_edi_pn2) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_pn2);
    }

    public void setIdentEdi_Asg2(String _ident_edi_asg2) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_asg2);
    }

    public void setIdentEdi_Pn3(String _ident_edi_pn3) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_pn3);
    }

    public void setIdentEdi_Asg3(String _ident_edi_asg3) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_edi_asg3);
    }

    public void setIdentIndivorgID(String _ident_indivorgid) {
        removeIdent(decode(""));
        identRequest.addElement(decode(""));
        identRequest.addElement(_ident_indivorgid);
    }

    public void setIdentOther(String key, String value) {
        // Any key is accepted, so this can also replace a pair that one of the named setters
        // wrote.
        removeIdent(key);
        identRequest.addElement(key);
        identRequest.addElement(value);
    }

    private void removeIdent(String key) {
        for (int i = 0; i < identRequest.size(); i += 2) {
            if (key.equals(identRequest.elementAt(i).toString())) {
                // Both removals use index i because removing the key shifts its value down into
                // position i.
                identRequest.removeElementAt(i);
                identRequest.removeElementAt(i);
            }
        }
    }

    private String getIdentValue(String key) {
        // The scan checks keys only, at even indexes, and the first matching pair wins.
        for (int i = 0; i < identRequest.size(); i += 2) {
            if (key.equals(identRequest.elementAt(i).toString())) {
                // The result is null both when the key is missing and when its stored value is
                // null.
                return Objects.toString(identRequest.elementAt(i + 1), null);
            }
        }
        return null;
    }

    public String getBeginDate() {
        // These getters only search the identity vector, so their values come from parseIdent,
        // setIdentRequest or the setters.
        return getIdentValue(decode(""));
    }

    public String getEndDate() {
        return getIdentValue(decode(""));
    }

    public String getKeyAlgName() {
        return getIdentValue(decode(""));
    }

    public String getSignAlgName() {
        return getIdentValue(decode(""));
    }

    public String getOrgName() {
        return getIdentValue(decode(""));
    }

    public String getOrgUnit1() {
        return getIdentValue(decode(""));
    }

    public String getOrgUnit2() {
        return getIdentValue(decode(""));
    }

    public String getOrgUnit3() {
        return getIdentValue(decode(""));
    }

    public String getOrgUnit4() {
        return getIdentValue(decode(""));
    }

    public String getOrgUnit5() {
        return getIdentValue(decode(""));
    }

    public String getStreetAddress() {
        return getIdentValue(decode(""));
    }

    public String getOrgCity() {
        return getIdentValue(decode(""));
    }

    public String getOrgState() {
        return getIdentValue(decode(""));
    }

    public String getOrgZip() {
        return getIdentValue(decode(""));
    }

    public String getOrgCountry() {
        return getIdentValue(decode(""));
    }

    public String getCommonName() {
        return getIdentValue(decode(""));
    }

    public String getEmail() {
        return getIdentValue(decode(""));
    }

    public String getTitle() {
        return getIdentValue(decode(""));
    }

    public String getIndivorgID() {
        return getIdentValue(decode(""));
    }

    public String getIdentOther(String key) {
        return getIdentValue(key);
    }

    public String getRefNumber() {
        // These read the info array, which exists only after parseIdent has run.
        return getInfoValue(decode(""));
    }

    public String getCertType() {
        return getInfoValue(decode(""));
    }

    public String getLockTime() {
        return getInfoValue(decode(""));
    }

    private String getInfoValue(String key) {
        // The scan is linear over the columns of row 0, and the first equal key returns the value
        // in the same column.
        for (int i = 0; i < info[0].length; i++) {
            if (key.equals(info[0][i])) {
                return info[1][i];
            }
        }
        return null;
    }

    // Print out data 
    public String toString() {
        // Info lines come first, then identity lines, one pair per line.
        StringBuffer out = new StringBuffer();

        // Print info entries
        for (int i = 0; i < info[0].length; i++) {
            out.append(info[0][i]);
            out.append(decode(""));
            out.append(info[1][i]);
            out.append("\n");
        }
        // Print ident entries
        for (int i = 0; i < identRequest.size(); i += 2) {
            out.append(identRequest.elementAt(i));
            out.append(decode(""));
            // StringBuffer.append writes a null value as the text "null".
            out.append(identRequest.elementAt(i + 1));
            out.append("\n");
        }
        return out.toString();
    }

    // Decodes an obfuscated string by XOR with a five-value repeating key
    private static String decode(String s) {
        // Each character is XORed with a mask picked by its position modulo 5. For example, index
        // 6 gives 6 % 5 = 1, so mask 73 is used. XOR undoes itself, so applying the same masks
        // again restores the input.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 73;
                    break;
                case 2:
                    mask = 98;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 82;
                    break;
            }
            // Every mask is below 128, so only the low seven bits of a character can change.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars);
    }

}
