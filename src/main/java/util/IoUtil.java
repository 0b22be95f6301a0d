package util;

import java.io.Closeable;
import java.net.Socket;

public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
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
