package util.android.task;

/**
 * Callback of the app's tasks; every method does nothing until overridden.
 */
public class TaskCallback {

    /**
     * Every hook does nothing by default, so subclasses override only what they need.
     */
    public void onStart() {
    }

    public void onComplete() {
    }

    public void onResult(Object result) {
    }

    public Object onCall(Object... params) {
        // Returns null unless overridden.
        return null;
    }

    public void onPreExecute() {
    }

    public void onPostExecute(Object result) {
    }

    public void onProgressUpdate(Object... values) {
    }
}
