package util.android.task;

import android.os.AsyncTask;

/**
 * Base of the app's AsyncTasks. Subclasses override either the AsyncTask methods or the hooks
 * doWork / runInBackground (background), beforeExecute (before), afterExecute / onDone (after).
 * Progress values travel as Object (Pr names their type for the reader): subclasses publish typed
 * arrays and override onProgressUpdate(Object[]).
 */
public abstract class BaseAsyncTask<P, Pr, R> extends AsyncTask<P, Object, R> {

    /** True while the task has been started and has neither finished nor been cancelled. */
    public static boolean isRunning(AsyncTask<?, ?, ?> task) {
        // A task not yet executed (PENDING) does not count as running, and neither does a
        // cancelled task that is still working.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED
                && task.getStatus() != AsyncTask.Status.PENDING && !task.isCancelled();
    }

    @Override
    protected R doInBackground(P... params) {
        // Calls run doInBackground, then doWork, then runInBackground. Overriding one higher up
        // means the hooks below it are not called.
        return doWork(params);
    }

    protected R doWork(P... params) {
        return runInBackground(params);
    }

    protected R runInBackground(P... params) {
        // Returns null unless overridden.
        return null;
    }

    @Override
    protected void onPreExecute() {
        beforeExecute();
    }

    protected void beforeExecute() {
    }

    @Override
    protected void onPostExecute(R result) {
        // afterExecute runs before onDone. AsyncTask calls neither when the task was cancelled.
        afterExecute(result);
        onDone();
    }

    protected void afterExecute(R result) {
    }

    protected void onDone() {
    }
}
