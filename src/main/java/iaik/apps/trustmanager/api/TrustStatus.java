package iaik.apps.trustmanager.api;

/**
  * Enumeration of the possible trust categories for certificates.
  */
public final class TrustStatus {

  /**
  * Status identifying neutral node.
    */
  public static final int NEUTRAL = 0;

  /**
  * Status identifying trusted node.
    */
  public static final int TRUSTED = 1;

  /**
  * Status identifying mistrusted node.
    */
  public static final int MISTRUSTED = 2;

  /**
  * Status identifying node with inherited trust.
    */
  public static final int TRUST_INHERITED = 3;

  /**
  * Status identifying node with inherited mistrust.
    */
  public static final int MISTRUST_INHERITED = 4;
}
