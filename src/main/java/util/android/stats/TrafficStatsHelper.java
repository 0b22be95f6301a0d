package util.android.stats;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Process;

/**
 * Byte counters of this app's uid (the VPN's tunnel traffic goes through it), from TrafficStats.
 */
public class TrafficStatsHelper {

    private static TrafficStatsHelper instance;

    private TrafficStatsHelper() {
    }

    public static synchronized TrafficStatsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficStatsHelper();
        }
        return instance;
    }

    private static long valid(long bytes) {
        // TrafficStats.UNSUPPORTED becomes 0, so sums of counters never go negative.
        return bytes == TrafficStats.UNSUPPORTED ? 0L : bytes;
    }

    public long getRxBytes() {
        // The uid counters run since boot and are shared by every process of this app.
        return valid(TrafficStats.getUidRxBytes(Process.myUid()));
    }

    public long getTxBytes() {
        return valid(TrafficStats.getUidTxBytes(Process.myUid()));
    }

    /** Bytes received plus sent since boot. */
    public long getTotalTraffic() {
        return getRxBytes() + getTxBytes();
    }
}
