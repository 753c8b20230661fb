package alvitor.repository;

/**
 * This constants are used by repository classes.
 * 
 */

public interface RepositoryConstants
{
    /**
     * A constant for the index array for key usage.
     */
    public final static int ENCRYPTION = 0;

    /**
     * A constant for the index array for key usage.
     */
    public final static int SIGNATURE = 1;

    /**
     * A constant for the index array for key usage.
     */
    public final static int CA = 2;

    /**
     * The length of key usage array.
     */
    public final static int KEY_USAGE_ARRAY_LENGTH = 9;

    /**
     * Index constants for key usage.
     */
    public final static int DIGITALSIGNATURE = 0;
    public final static int NONREPUDIATION = 1;
    public final static int KEYENCIPHERMENT = 2;
    public final static int DATAENCIPHERMENT = 3;
    public final static int KEYAGREEMENT = 4;
    public final static int KEYCERTSIGN = 5;
    public final static int CRLSIGN = 6;
    public final static int ENCIPHERONLY = 7;
    public final static int DECIPHERONLY = 8;

    /**
     * Text array containing key usage strings.
     */
    public final static String[] KEY_USAGES =
    {
        "digitalSignature",
        "nonRepudiation",
        "keyEncipherment",
        "dataEncipherment",
        "keyAgreement",
        "keyCertSign",
        "",
        "encipherOnly",
        "decipherOnly"
    };

    public static final String FORBIDDEN_CHARS = "";

    public static final String CERTIFICATE_CHAIN = "";
}
