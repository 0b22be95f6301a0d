package util.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * SocketUtil's reachability check, which server ranking (ServerHelper) and the report service rest on:
 * a TCP connect to a listening port on 127.0.0.1 succeeds, one to a closed port fails.
 */
public class SocketUtilTest {

    @Test
    public void openPortIsReachableAndClosedPortIsNot() throws Exception {
        int closedPort;
        // Port 0 picks a free port. Closing the socket right away leaves a port that nothing
        // listens on for the checks below.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }

        // backlog for the three connections the checks make (none is accepted)
        try (ServerSocket open = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            String openPort = String.valueOf(open.getLocalPort());
            assertTrue(SocketUtil.canConnect("127.0.0.1", open.getLocalPort(), 3000));
            assertTrue(SocketUtil.canConnect("127.0.0.1", openPort));
            assertTrue(SocketUtil.isReachable("127.0.0.1", openPort));
        }

        assertFalse(SocketUtil.canConnect("127.0.0.1", closedPort, 3000));
        assertFalse(SocketUtil.isReachable("127.0.0.1", String.valueOf(closedPort)));
    }

    @Test
    public void portThatIsNotANumberIsUnreachableInsteadOfThrowing() {
        // ServerHelper passes the server's port string; a bad one must give "unreachable", not an exception
        assertFalse(SocketUtil.canConnect("127.0.0.1", ""));
        assertFalse(SocketUtil.canConnect("127.0.0.1", "http"));
        // The cast picks the String-port overload, which must treat null as unreachable.
        assertFalse(SocketUtil.canConnect("127.0.0.1", (String) null));
    }
}
