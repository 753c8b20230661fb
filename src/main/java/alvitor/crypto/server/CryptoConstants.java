package alvitor.crypto.server;

/**
 * Constants shared by the crypto server classes.
 */
public interface CryptoConstants {
}
