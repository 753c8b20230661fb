package alvitor.crypto.server;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
This class provides helpful methods for controlling key usages and arranging certificate chains.
*/
public class CryptoServer implements CryptoConstants {

    private static final String emptyPrefix = "";
    private static final String emptySuffix = "";

    /**
    Constant, used in controlling key usages: the certificate must have at least the flags set that are set in <I>keyUsage</I>. Its other key usages can be set or revoked.
    <P>For example only the ds-usage is set in "keyUsage": all certificates that have the ds-usage set will be matching (their other key usages can be set or revoked without meaning).
    */
    public static final int CHECK_PARTIAL = 0;

    /**
    Constant, used in controlling key usages: the key usages of the certificate must match the flags in <I>keyUsage</I> exactly. Certificates without key usages never match.
    */
    public static final int CHECK_ALL = 1;

    // set to CHECK_PARTIAL as default
    int usageMode = CHECK_PARTIAL;

    boolean[] keyUsageFlags = {
        false
        , false
        , false
        , false
        , false
        , false
        , false
        , false
        , false
    };


    /**
    Sets the flags for the usage of kesy controlled by this server by an int-array of indices.
    @param keyUsageIndices An int-array of key usages, controlled by this server.
        (0, the digitalSignature bit, for example)
    @param mode The controlling mode for checking a certificate:
        <UL>
        <LI><I>CryptoServer.CHECK_PARTIAL</I>: the certificate must have at least the flags set that are set in <I>keyUsage</I>.
            Its other key usages can be set or revoked.
        <LI><I>CryptoServer.CHECK_ALL</I>: the key usages of the certificate must match the flags in <I>keyUsage</I> exactly.
        </UL>
    */
    protected void setKeyUsageIndices(int[] keyUsageIndices, int mode) {
        if (keyUsageIndices == null) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            keyUsageFlags[i] = false;
        }
        for (int i = 0; i < keyUsageIndices.length; i++) {
            keyUsageFlags[keyUsageIndices[i]] = true;
            usageMode = mode;
        }
    }


    /**
    Sets the flags for the usage of keys controlled by this server.
    @param keyUsage The flags for the usage of keys controlled by this server.
    @param mode The controlling mode for checking a certificate:
        <UL>
        <LI><I>CryptoServer.CHECK_PARTIAL</I>: the certificate must have at least the flags set that are set in <I>keyUsage</I>.
            Its other key usages can be set or revoked.
        <LI><I>CryptoServer.CHECK_ALL</I>: the key usages of the certificate must match the flags in <I>keyUsage</I> exactly.
        </UL>
    @exception CryptoServerException Throws a crypto server exception if "keyUsage" is not a boolean array of 9 entries.
    */
    protected void setKeyUsage(boolean[] keyUsage, int mode) throws CryptoServerException {
        if (keyUsage == null || keyUsage.length != 9) {
            throw new CryptoServerException(ErrorMessages.error_set_keyUsage);
        }
        for (int i = 0; i < 9; i++) {
            keyUsageFlags[i] = keyUsage[i];
            usageMode = mode;
        }
    }


    void checkNotNull(Object obj, String errorMessage) throws CryptoServerException {
        if (obj == null) {
            throw new CryptoServerException(errorMessage);
        }
    }


    void checkNotEmpty(String text, String errorMessage) throws CryptoServerException {
        if (text.length() == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }


    void checkNotEmpty(byte[] text, String errorMessage) throws CryptoServerException {
        if (text.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }


    void checkNotEmpty(Object[] array, String errorMessage) throws CryptoServerException {
        if (array.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }


    void checkNotEmpty(char[] array, String errorMessage) throws CryptoServerException {
        if (array.length == 0) {
            throw new CryptoServerException(errorMessage);
        }
    }


    /**
    Unites two certificates arrays to one non-redundant array. A certificate is redundant when it is
    equal to a certificate already contained; the first occurrence is kept in the resulting array.
    @param certs1 The first certificate chain in the union.
    @param certs2 The postfix certificate chain in the union.
    @return The union of both cert arrays.
    */
    public X509Certificate[] certsUnion(X509Certificate[] certs1, X509Certificate[] certs2) {

        if (certs1==null) {
            if (certs2==null) {
                return null;
            } else {
                return certs2;
            }
        } else {
            if (certs2==null) {
                return certs1;
            }
        }

        Vector<Object> finalCerts = new Vector<Object>();

        // insert objects of first cert chain
        for (int i=0; i < certs1.length; i++) {
            if (!finalCerts.contains(certs1[i])) {
                finalCerts.addElement(certs1[i]);
            }
        }

        // insert objects of second cert chain
        for (int i=0; i < certs2.length; i++) {
            if (!finalCerts.contains(certs2[i])) {
                finalCerts.addElement(certs2[i]);
            }
        }

        // create cert chain
        X509Certificate[] certChain = new X509Certificate[finalCerts.size()];
        finalCerts.copyInto(certChain);
        return certChain;
    }





    boolean matchesKeyUsage(X509Certificate cert, boolean[] keyUsage) {

        if (keyUsage == null || keyUsage.length == 0) {
            return false;
        }

        boolean[] certKeyUsage = cert.getKeyUsage();

        // in CHECK_ALL mode a cert without key usages never matches
        if (certKeyUsage == null) {
            if (usageMode == CHECK_ALL) {
                return false;
            } else {
                // if the cert didn't have any key usages and the key usage filter
                // is revoked in all key usages, the cert will match
                certKeyUsage = new boolean[9];
                for (int i=0; i < 9; i++) {
                    certKeyUsage[i] = false;
                }
            }
        }

        boolean keyUsageIsMatching = true;

        if (usageMode == CHECK_ALL) {

            // when in CHECK_ALL mode, all cert key usages must be equal to the
            // key filter - if not the key usage is not matching
            for (int i=0; i < 9; i++) {
                keyUsageIsMatching = keyUsageIsMatching && certKeyUsage[i]==keyUsage[i];
            }

        } else {
            // when in CHECK_PARTIAL mode, all cert key usages which have a true in the
            // key filter must have a true too if they are true in key filter - if not keyUsageIsMatching = false
            for (int i=0; i < 9; i++) {
                keyUsageIsMatching = keyUsageIsMatching &&
                                     ( (certKeyUsage[i] && keyUsage[i])==keyUsage[i]);
            }
        }

        return keyUsageIsMatching;
    }






    /**
    Validates the key usage.
    @return Returns <I>true</I> if "cert" matches for "keyUsage".
    @exception NullPointerException Throws a <I>NullPointerException</I> if the
        passed reference of class <I>X509Certificate</I> is <I>null</I>.
    @exception CryptoServerException If "mode" is neither CHECK_ALL nor CHECK_PARTIAL.
    */
    public boolean controlKeyUsage(X509Certificate cert, boolean[] keyUsage, int mode)
    		throws CryptoServerException {

        if (keyUsage == null || keyUsage.length == 0) {
            return false;
        }

        System.out.println(xorString(""));
        boolean[] certKeyUsage = cert.getKeyUsage();

        // in CHECK_ALL mode a cert without key usages never matches
        if (certKeyUsage == null) {
            if (mode == CHECK_ALL) {
                return false;
            } else {
                // if the cert didn't have any key usages and the key usage filter
                // is revoked in all key usages, the cert will match
                certKeyUsage = new boolean[9];
                for (int i=0; i < 9; i++) {
                    certKeyUsage[i] = false;
                }
            }
        }

        System.out.println(xorString(""));
        boolean keyUsageIsMatching = true;

        if (mode == CHECK_ALL) {
            
            System.out.println(xorString(""));
            // when in CHECK_ALL mode, all cert key usages must be equal to the
            // key filter - if not the key usage is not matching
            for (int i=0; i < 9; i++) {
                keyUsageIsMatching = keyUsageIsMatching && certKeyUsage[i]==keyUsage[i];
            }
            
        } else if (mode == CHECK_PARTIAL) {
            
            // when in CHECK_PARTIAL mode, all cert key usages which have a true in the
            // key filter must have a true too if they are true in key filter - if not keyUsageIsMatching = false
            System.out.println(xorString(""));
            for (int i=0; i < 9; i++) {
                System.out.println(xorString("")+i);
                keyUsageIsMatching = keyUsageIsMatching &&
                    ( (certKeyUsage[i] && keyUsage[i])==keyUsage[i]);
                    System.out.println(xorString("")+keyUsageIsMatching);
            }
            
        } else

            throw new CryptoServerException(ErrorMessages.error_mode);

        return keyUsageIsMatching;
    }


    /**
    Arranges a X509 certificate chain starting from its first certificate: certificates
    issued and signed by the last certificate of the chain are appended, certificates
    that issued and signed the first certificate of the chain are prepended.
    @param certsChain an array containing the certificates to order
    @param doNotMixEECAndCACerts If <I>true</I>, the chain is returned starting with the
        topmost issuer; otherwise the head of the chain is the end-entity certificate and
        each certificate precedes the certificate which issued and signed it.
    @return the arranged certificates, or <I>null</I> if not all certificates could be
        connected to the chain
    */
    public static X509Certificate[] arrangeCertChain(X509Certificate[] certsChain,
    		boolean doNotMixEECAndCACerts) {

        if (certsChain == null) {
            return null;
        }

        if (certsChain[0] == null) {
            return null;
        }

        Vector<X509Certificate> newCertsVector = new Vector<X509Certificate>();
        Vector<X509Certificate> certsVector = new Vector<X509Certificate>();

        newCertsVector.addElement(certsChain[0]);

        for (int k=1; k < certsChain.length; ) {
            certsVector.addElement(certsChain[k]);
            k++;
        }

        // once set, no further certificate can be appended / prepended
        boolean appendDone = false;
        boolean prependDone = false;

        while (certsVector.size() > 0 && !(prependDone && appendDone)) {

            boolean DNSamenessFound = false;
            for (int i=0; DNSamenessFound==false && !appendDone && i < certsVector.size(); i++) {
                // get subjectDN and issuerDN and check if the subject of the
                // last certificate in new certs-vector is the issuer of the
                // new certificate
                X509Certificate lastCert = newCertsVector.elementAt(newCertsVector.size()-1);
                X509Certificate tempCert = certsVector.elementAt(i);

                Name lastCertsSubjectDN = (Name)lastCert.getSubjectDN();
                Name tempCertsIssuerDN = (Name)tempCert.getIssuerDN();

                if (lastCertsSubjectDN == null) {
                    break;
                }

                if (tempCertsIssuerDN.equals(lastCertsSubjectDN)) {
                    try {
                        tempCert.verify(lastCert.getPublicKey());
                        DNSamenessFound = true;
                        certsVector.removeElementAt(i);
                        newCertsVector.addElement(tempCert);
                    } catch (Exception ex) {
                    }
                }
            }
            if (DNSamenessFound==false) {
                appendDone = true;
            }

            boolean newCertsWereAdded = false;
            for (int i=0; newCertsWereAdded==false && !prependDone && i < certsVector.size(); i++) {
                // get subjectDN and issuerDN and check if the subject of the
                // new certificate is the issuer of the first certificate in
                // new certs-vector
                X509Certificate tempCert = certsVector.elementAt(i);
                X509Certificate firstCert = newCertsVector.elementAt(0);
                Name tempCertsSubjectDN = (Name)tempCert.getSubjectDN();
                Name firstCertsIssuerDN = (Name)firstCert.getIssuerDN();

                if (firstCertsIssuerDN.equals(tempCertsSubjectDN)) {
                    try{
                        firstCert.verify(tempCert.getPublicKey());
                        newCertsWereAdded = true;
                        certsVector.removeElementAt(i);
                        newCertsVector.insertElementAt(tempCert,0);
                    } catch (Exception ex) {
                    }
                }
            }
            if (newCertsWereAdded==false) {
                prependDone = true;
            }
        }

        // if not all certificates could be connected to the chain,
        // no cert chain is extractable
        if (certsVector.size() > 0) {
            return null;
        }

        int size = newCertsVector.size();
        X509Certificate[] resultChain = new X509Certificate[size];

        for (int i=0; i < resultChain.length; i++) {
            if (doNotMixEECAndCACerts) {
                resultChain[i] = newCertsVector.elementAt(i);
            } else {
                resultChain[i] = newCertsVector.elementAt(size-1-i);
            }
        }
        
        return resultChain;
    }


    /**
    Returns the version of the CryptoServer object.
    @return The version of the CryptoServer object.
    */
    public String getVersion() {
        return xorString("");
    }


    /**
    Returns the date of the CryptoServer version.
    @return The date of the CryptoServer version.
    */
    public String getDateOfVersion() {
        return xorString("");
    }


    private static String xorString(String text) {
        char[] charText = text.toCharArray();

        int textIndex = 0;

        while (textIndex < charText.length) {
            int xorKey;
            switch (textIndex % 5) {
                case 0:
                    xorKey = 99;
                    break;
                case 1:
                    xorKey = 79;
                    break;
                case 2:
                    xorKey = 84;
                    break;
                case 3:
                    xorKey = 115;
                    break;
                default:
                    xorKey = 34;
                    break;
            }
            charText[textIndex] ^= xorKey;
            textIndex++;
        }
        return new String(charText);
    }
}
