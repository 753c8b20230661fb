package iaik.apps.trustmanager.ldap;

import iaik.apps.trustmanager.api.TrustEnv;

import java.util.Vector;

/**
 * Reads certificates from the local LDAP directories listed in TrustEnv, each entry
 * {url, dn, user, password, version} with " " for an empty value. Every directory is read on a
 * thread of its own through Utils.getCertificates. A directory that has not answered within
 * TIMEOUT ms counts as unreachable, so done() always becomes true.
 */
public class LocalLDAP {

  private static final long TIMEOUT = 15000;

  private final String[][] directories;
  private final Vector[] certificates;
  private final String[] errors;
  private final Thread[] threads;
  private long deadline;

  public LocalLDAP() {
    directories = TrustEnv.getLocalDirectories();
    certificates = new Vector[directories.length];
    errors = new String[directories.length];
    threads = new Thread[directories.length];
  }

  /**
   * Starts reading every local directory.
   *
   * @param certType 1 end-entity, 2 CA, 3 all certificates (Utils.EECERTS, CACERTS, ALLCERTS)
   */
  public void establishConnection(final int certType) {
    deadline = System.currentTimeMillis() + TIMEOUT;
    for (int i = 0; i < directories.length; i++) {
      final int index = i;
      final String[] dir = directories[i];
      threads[i] = new Thread() {
        public void run() {
          try {
            Vector certs = new Utils().getCertificates(dir[0], dir[1], dir[2],
              dir[3].toCharArray(), dir[4], certType);
            synchronized (LocalLDAP.this) {
              certificates[index] = certs;
            }
          } catch (Exception e) {
            synchronized (LocalLDAP.this) {
              errors[index] = (e.getMessage() != null) ? e.getMessage()
                : "Cannot read certificates from directory " + dir[0] + ". ";
            }
          }
        }
      };
      threads[i].setDaemon(true);
      threads[i].start();
    }
  }

  /**
   * True when every directory has answered or failed, or when the time is up.
   */
  public synchronized boolean done() {
    if (System.currentTimeMillis() > deadline) {
      return true;
    }
    for (int i = 0; i < directories.length; i++) {
      if ((certificates[i] == null) && (errors[i] == null)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Gives up on directories that have not answered yet.
   */
  public synchronized void stop() {
    for (int i = 0; i < threads.length; i++) {
      if ((threads[i] != null) && (certificates[i] == null) && (errors[i] == null)) {
        threads[i].interrupt();
        errors[i] = "Cannot connect to host " + directories[i][0] + ". ";
      }
    }
  }

  /**
   * The error messages (Strings) of the directories that failed; empty when none did.
   */
  public synchronized Vector getErrorMessages() {
    Vector result = new Vector();
    for (int i = 0; i < errors.length; i++) {
      if (errors[i] != null) {
        result.addElement(errors[i]);
      }
    }
    return result;
  }

  /**
   * The certificates (iaik.x509.X509Certificate) read so far, in the order of the directories.
   */
  public synchronized Vector getCertificates() {
    Vector result = new Vector();
    for (int i = 0; i < certificates.length; i++) {
      if (certificates[i] != null) {
        result.addAll(certificates[i]);
      }
    }
    return result;
  }
}
