package util.android.traffic;

import android.content.Context;
import android.os.SystemClock;

import util.android.format.SizeFormatter;
import util.android.stats.TrafficStatsHelper;

/**
 * Speed meter for the status notification: download and upload speed of this app's traffic,
 * measured between two readings of the TrafficStats counters.
 */
public class TrafficHelper {

    private static TrafficHelper instance;

    public final Speed download;
    public final Speed upload;

    private TrafficHelper(Context context) {
        final TrafficStatsHelper stats = TrafficStatsHelper.getInstance(context);
        download = new Speed() {
            @Override
            long readBytes() {
                return stats.getRxBytes();
            }
        };
        upload = new Speed() {
            @Override
            long readBytes() {
                return stats.getTxBytes();
            }
        };
    }

    public static synchronized TrafficHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds an Activity.
            instance = new TrafficHelper(context.getApplicationContext());
        }
        return instance;
    }

    public abstract static class Speed {
        /**
         * -1 means no reading yet, so the first update() only stores a reading and returns 0.
         */
        private long lastBytes = -1;
        private long lastTime;
        private long bytesPerSecond;

        abstract long readBytes();

        /** Takes a reading and returns the speed since the previous one, in bytes per second. */
        public synchronized long update() {
            long bytes = readBytes();
            // elapsedRealtime() keeps counting in sleep and ignores wall-clock changes.
            long time = SystemClock.elapsedRealtime();
            // When no time has passed or the counter went down, the previous speed is kept.
            if (lastBytes >= 0 && time > lastTime && bytes >= lastBytes) {
                // For example, 1,500,000 to 1,750,000 bytes over 2000 ms is 250000 × 1000 / 2000 =
                // 125000 bytes/s.
                bytesPerSecond = (bytes - lastBytes) * 1000 / (time - lastTime);
            }
            lastBytes = bytes;
            lastTime = time;
            return bytesPerSecond;
        }

        /** The current speed as text, e.g. "12.5 KB/s". */
        public CharSequence getDisplayText() {
            // Every call takes a new reading, so calls made close together measure a very short
            // interval.
            return SizeFormatter.humanReadableSize(update()) + "/s";
        }
    }
}
