package iaik.apps.trustmanager.utils;

/**
 * Runs construct() on a thread of its own. The work starts as soon as the worker is made; the
 * callers learn of its end through their own state, or wait for it with join().
 */
public abstract class SwingWorker {

  private Thread thread;

  public SwingWorker() {
    thread = new Thread() {
      public void run() {
        construct();
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * The work to do in the background; its result is not kept.
   */
  public abstract Object construct();

  /**
   * Waits until construct() has returned.
   */
  public void join() throws InterruptedException {
    thread.join();
  }
}
