package iaik.apps.trustmanager.utils;

import iaik.apps.trustmanager.TrustmanagerException;
import iaik.apps.trustmanager.TrustmanagerPolicyException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password behind the integrity of the trust manager's files (trust.sys, trust.dat). A key is
 * derived from the password and a salt with PBKDF2, and the files carry an HMAC made with it.
 * All state is static, like the stores it protects.
 */
public final class Integrity {

  private static final int ITERATIONS = 10000;

  private static char[] password;

  private static byte[] salt;

  private static SecretKeySpec key;

  /**
   * Sets the password the keys are derived from. An empty password is refused.
   */
  public static synchronized void setPassword(char[] pwd) throws TrustmanagerPolicyException {
    if ((pwd == null) || (pwd.length == 0)) {
      throw new TrustmanagerPolicyException("Password must not be empty. ");
    }
    password = (char[]) pwd.clone();
    key = null;
    if (salt != null) {
      key = deriveKey(salt);
    }
  }

  /**
   * Derives the key from the password and the given salt and returns the salt to store with the
   * protected data; feeding that salt back gives the same key.
   */
  public static synchronized byte[] updatePBEKey(byte[] newSalt) throws IOException {
    if (password == null) {
      throw new IOException("No password set. ");
    }
    salt = (byte[]) newSalt.clone();
    key = deriveKey(salt);
    return (byte[]) salt.clone();
  }

  public static synchronized byte[] makeHMAC(byte[] data) throws IOException {
    if (key == null) {
      throw new IOException("No password based key derived. ");
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(key);
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot compute HMAC: " + e.getMessage());
    }
  }

  /**
   * Recomputes the HMAC of data and compares it with mac in constant time.
   */
  public static boolean compare(byte[] data, byte[] mac) throws IOException {
    return MessageDigest.isEqual(makeHMAC(data), mac);
  }

  /**
   * Replaces the password when oldPwd is the current one. The key is derived anew from the last
   * salt; the files have to be stored again to carry the new HMACs.
   */
  public static synchronized void changePassword(char[] oldPwd, char[] newPwd)
    throws TrustmanagerPolicyException, TrustmanagerException {
    if ((password == null) || !Arrays.equals(password, oldPwd)) {
      throw new TrustmanagerException("Old password incorrect. ");
    }
    setPassword(newPwd);
  }

  private static SecretKeySpec deriveKey(byte[] s) {
    PBEKeySpec spec = new PBEKeySpec(password, s, ITERATIONS, 256);
    try {
      byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      return new SecretKeySpec(k, "HmacSHA256");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot derive password based key: " + e.getMessage());
    } finally {
      spec.clearPassword();
    }
  }
}
