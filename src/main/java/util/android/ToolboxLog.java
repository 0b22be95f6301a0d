/*
 * Wraps android.util.Log so that every message goes out under the tag "Toolbox", and only while
 * the static enabled flag is true; the flag starts as false. Each public method hands its tag and
 * message to formatMessage, which prefixes the bracketed tag and appends the location of the code
 * that called the logging method.
 */
package util.android;

import android.util.Log;

public class ToolboxLog {

  private static boolean enabled = false;

  private static String callerLocation() {
    // Frame 0 is callerLocation, 1 is formatMessage and 2 is the public logging method, so 3 is
    // its caller; shallower stacks give an empty location.
    final StackTraceElement[] ste = new Throwable().getStackTrace();

    if (ste.length <= 3) {
      return "";
    }

    return ste[3].getClassName() + "." + ste[3].getMethodName() + "(" + ste[3].getFileName() + ":"
        + ste[3].getLineNumber() + ") ";
  }

  public static void info(String msg) {
    if (enabled) {
      Log.i("Toolbox", formatMessage(null, msg));
    }
  }

  public static void info(String tag, String msg) {
    if (enabled) {
      Log.i("Toolbox", formatMessage(tag, msg));
    }
  }

  public static void error(String tag, String msg) {
    if (enabled) {
      Log.e("Toolbox", formatMessage(tag, msg));
    }
  }

  public static void log(String tag, String msg) {
    if (enabled) {
      Log.i("Toolbox", formatMessage(tag, msg));
    }
  }

  public static void logError(String tag, String msg) {
    if (enabled) {
      Log.e("Toolbox", formatMessage(tag, msg));
    }
  }

  public static void debug(String tag, String msg) {
    if (enabled) {
      Log.d("Toolbox", formatMessage(tag, msg));
    }
  }

  public static void warn(String tag, String msg) {
    if (enabled) {
      Log.w("Toolbox", formatMessage(tag, msg));
    }
  }

  private static String formatMessage(String tag, String msg) {
    if (tag == null) {
      return msg + "\n" + callerLocation();
    }

    return "[" + tag + "]" + msg + "\n" + callerLocation();
  }
}
