package util.android.callback;

import okhttp3.Response;

/**
 * Listener of SpeedTest.TestTask: told when the test starts and given the probe's response (null on failure).
 */
public interface SpeedTestCallback {

    void onStart();

    /**
     * Implementations get null when the probe failed.
     */
    void onResponse(Response response);
}
