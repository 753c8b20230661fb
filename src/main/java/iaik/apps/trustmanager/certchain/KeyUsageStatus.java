/*
 * Key usage bit flags. Each is built by shifting the previous one left by one, so DIGITAL_SIGNING
 * is 1, NON_REPUDIATION is 2 and NOT_SPECIFIED is 512, and any set of them can be OR-ed into one
 * int.
 */
package iaik.apps.trustmanager.certchain;

public final class KeyUsageStatus {

  public static final int DIGITAL_SIGNING = 1;

  public static final int NON_REPUDIATION = DIGITAL_SIGNING << 1;

  public static final int KEY_ENCIPHERMENT = NON_REPUDIATION << 1;

  public static final int DATA_ENCIPHERMENT = KEY_ENCIPHERMENT << 1;

  public static final int KEY_AGREEMENT = DATA_ENCIPHERMENT << 1;

  public static final int KEY_CERT_SIGNING = KEY_AGREEMENT << 1;

  public static final int CRL_SIGNING = KEY_CERT_SIGNING << 1;

  public static final int KEY_AGREEMENT_ENCIPHERMENT = CRL_SIGNING << 1;

  public static final int KEY_AGREEMENT_DECIPHERMENT = KEY_AGREEMENT_ENCIPHERMENT << 1;

  public static final int NOT_SPECIFIED = KEY_AGREEMENT_DECIPHERMENT << 1;
}
