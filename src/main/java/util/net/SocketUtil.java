package util.net;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

import util.IoUtil;

public class SocketUtil {

  public static boolean debug;

  /**
   * Check if connection with hostname and port is possible.
   * @param hostname The host name.
   * @param portNumber The port number.
   * @return True if connection has been established.
   */
  public static boolean canConnect(String hostname, int portNumber) {
    // Default timeout of three seconds, in milliseconds.
    return canConnect(hostname, portNumber, 3 * 1000);
  }

  /**
   * Check if a connection with a hostname and port can be established in a given timeout.
   * @param hostname The host name.
   * @param portNumber The port number.
   * @param timeout The connection timeout.
   * @return True if connection can be established.
   */
  public static boolean canConnect(String hostname, int portNumber, int timeout) {
    if (debug) {
      Log.i("SocketUtil", String.format("SOC::connectPort, host=%1s, port=%2s, timeout=%3s", hostname,
              portNumber, timeout));
    }

    long t = System.currentTimeMillis();

    boolean status = false;

    // Any failure, including an unknown host or a timeout, returns false. The socket is closed
    // either way, so this only probes.
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(hostname, portNumber), timeout);
      status = true;
    } catch (Throwable t1) {
      t1.printStackTrace();
      if (debug) {
        Log.d("SocketUtil", String.format("SOC::connectPort, Throwable=%1s", t1));
      }
    } finally {
      IoUtil.close(socket);
    }

    t = System.currentTimeMillis() - t;

    if (debug) {
      // t / 1000 logs whole seconds, so sub-second connects show 0.
      Log.i("SocketUtil", String.format("SOC::connectPort, host=%s, time=%s, res=%s", hostname, t / 1000, status));
    }

    return status;
  }

  public static boolean canConnect(String ip, String port) {
    // Allows up to five digits. Values above 65535 pass this check, then fail inside the connect
    // attempt and return false.
    if (port == null || !port.matches("\\d{1,5}")) {
      return false;
    }
    return canConnect(ip, Integer.parseInt(port));
  }

  public static boolean isReachable(String host, String port) {
    return canConnect(host, port);
  }
}
