package util.android;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class ProcessUtil {

  private static final String TAG = "b";

  private ProcessUtil() {
    throw new AssertionError("no instances");
  }

  /**
   * True only when this process's name equals the package name. It stays true if the lookup
   * throws, and is false when no process name is found.
   */
  public static boolean isMainProcess(Context context) {
    boolean res = true;
    try {
      Log.i(TAG, "isMainProcess, res=" + res);

      res = context.getPackageName().equals(getCurrentProcessName(context));
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    return res;
  }

  /**
   * Gets the name of the current process in which the caller is running.
   *
   * @param context Context instance used by method to access the application.
   * @return Name of the current process.
   */
  public static String getCurrentProcessName(Context context) {
    int pid = android.os.Process.myPid();

    ActivityManager activityManager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
       if (appProcess.pid == pid) {
           return appProcess.processName;
       }
    }

    // Reached when no running entry has this process's pid.
    return null;
}
}
