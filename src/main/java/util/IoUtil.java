/*
 * Static helpers that close resources and print, rather than propagate, any error raised while
 * closing.
 */
package util;

import java.io.Closeable;
import java.net.Socket;

public class IoUtil {

    /**
     * A null argument throws NullPointerException inside the try, so it is printed like any close
     * failure.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Closes a socket, cursor, database or stream, if not null, swallowing errors. */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            closeQuietly(closeable);
        }
    }

    public static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
