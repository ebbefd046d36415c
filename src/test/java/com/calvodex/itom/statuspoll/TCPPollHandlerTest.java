/*
 * Opens real loopback listeners to check that a TCP poll reports true with a response time on an
 * open port, false with an error message on a closed one, and false when connection attempts go
 * unanswered.
 */
package com.calvodex.itom.statuspoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class TCPPollHandlerTest {

    @Test
    public void checksAPort() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 makes the queue easy to fill in the second
        // test.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        Properties open = new TCPPollHandler().checkSocket("127.0.0.1", port);
        server.close();
        assertEquals("true", open.getProperty("result"));
        assertNotNull(open.getProperty("respTime"));

        // The same port, now closed, refuses the connection, and no response time is set.
        Properties closed = new TCPPollHandler().checkSocket("127.0.0.1", port);
        assertEquals("false", closed.getProperty("result"));
        assertNotNull(closed.getProperty("tcpErrorMsg"));
        assertNull(closed.getProperty("respTime"));
    }

    @Test(timeout = 30000)
    public void givesUpOnAPortThatDoesNotAnswer() throws Exception {
        // A listener whose queue is full drops further connection attempts unanswered.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        List<Socket> queued = new ArrayList<Socket>();
        try {
            while (true) {
                Socket sock = new Socket();
                // Each socket is kept before connecting, so the one that timed out is also closed
                // below.
                queued.add(sock);
                sock.connect(server.getLocalSocketAddress(), 1000);
            }
        } catch (SocketTimeoutException e) {
        }
        // The poll has to give up on its own within the test's 30-second limit.
        Properties dropped = new TCPPollHandler().checkSocket("127.0.0.1", server.getLocalPort());
        for (Socket sock : queued) {
            sock.close();
        }
        server.close();
        assertEquals("false", dropped.getProperty("result"));
        assertNotNull(dropped.getProperty("tcpErrorMsg"));
    }
}
