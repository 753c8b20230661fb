package alvitor.repository;

import iaik.apps.trustmanager.TrustmanagerAPI;

/**
 * Class implementing a task which periodically stores unsaved changes of the
 * trust manager.
 */
class PeriodicStoreTask implements Runnable {

  private static final boolean enabled = true;
  /**
   * poll time in miliseconds; currently set to 1 minute
   */
  private static final long pollIntervalMs = 60000L;
  /**
   * the trust manager whose contents need to be saved / stored
   */
  private TrustmanagerAPI trustManager;
  /**
   * whether this task is running or not
   */
  private volatile boolean running = true;

  /**
   * Constructor, stores reference to trust manager.
   *
   * @param trustManager
   *            a reference to a TrustmanagerAPI object.
   */
  PeriodicStoreTask(TrustmanagerAPI trustManager) {

    super();

    this.trustManager = trustManager;
  }

  /**
   * Set running to specified value so we can break the loop and exit.
   */
  void setRunning(boolean running) {

    this.running = running;
  }

  /**
   * Overridden from implemented Runnable interface, calls the runStoreLoop
   * method and catches all exceptions.
   */
  public void run() {

    try {

      runStoreLoop();

    } catch (Exception e) {

      System.err.println(PeriodicStoreTask.decryptString(""));
      e.printStackTrace(System.err);
    }

    running = false;
  }

  /**
   * The main store loop method, checks periodically for modifications and
   * stores them via the trust manager interface.
   */
  void runStoreLoop() throws Exception {

    int mode = RepositoryException.mode;

    while (true) {

      Thread.sleep(pollIntervalMs);

      if (!running) {

        if (mode == 0) {

          return;
        }

      } else {

        if (mode != 0) {

          trustManager.store();

        } else if (trustManager.isModified()) {

          System.out.println(PeriodicStoreTask.decryptString(""));

          trustManager.store();

          continue;
        }
      }

      System.out.println(PeriodicStoreTask.decryptString(""));
    }
  } // ! runStoreLoop()


  /**
   * XOR-decodes an embedded string constant.
   */
  private static String decryptString(String string) {

    char[] chars = string.toCharArray();
    int charsLength = chars.length;
    for (int j = 0; j < charsLength; j++)
      switch (j % 5) {
        case 0:
          chars[j] ^= 5;
          break;
        case 1:
          chars[j] ^= 40;
          break;
        case 2:
          chars[j] ^= 8;
          break;
        case 3:
          chars[j] ^= 125;
          break;
        default:
          chars[j] ^= 28;
      }

    return new String(chars);
  }
}
