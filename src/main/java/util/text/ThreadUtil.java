/*
 * Sleeps without throwing; if interrupted, re-sets the interrupt flag for callers.
 */
package util.text;

public class ThreadUtil {

  public static void sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }
}
