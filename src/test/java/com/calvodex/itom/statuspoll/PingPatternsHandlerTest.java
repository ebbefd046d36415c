/*
 * Checks how the ping pattern handler reads its settings, from the ping properties file by default
 * and from the shared PropertiesHandler when the remote poller flag is on. The handler is a
 * singleton, so each test calls setParams to reload it, and the last test restores the file
 * settings for the tests that follow.
 */
package com.calvodex.itom.statuspoll;

import static org.junit.Assert.assertEquals;

import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.fw.PropertiesHandler;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class PingPatternsHandlerTest {

    @BeforeClass
    public static void loadHandler() {
        // Sets up the ping handler before any test reads the pattern handler.
        OpManagerPingHandler.initialize();
    }

    @Test
    public void readsTheSettingsFile() throws Exception {
        PingPatternsHandler.setParams();
        PingPatternsHandler handler = PingPatternsHandler.getInstance();
        String[][] params = handler.getPingParams();
        assertEquals("Reply from", params[0][1]);
        assertEquals("Average", params[2][1]);
        assertEquals("64 bytes from", params[4][1]);
        assertEquals("packetloss", params[6][1]);
        // count=1 is raised to 2 off Windows
        assertEquals(2, handler.count);
        assertEquals("/usr/sbin/traceroute", handler.unix_traceRoute);
    }

    @Test
    public void boundsTheRemotePollersSettings() throws Exception {
        PropertiesHandler settings = PropertiesHandler.getInstance();
        // The whole file is copied into the shared settings first, since a remote poller reads
        // every ping setting from there and not only the four changed below.
        InputStream in = new FileInputStream(FileConstants.OPM_PING_PROPERTIES);
        settings.load(in);
        in.close();
        PropertiesHandler.isRemotePoller = true;
        try {
            PingPatternsHandler handler = PingPatternsHandler.getInstance();
            // Values out of range are clamped: count 9 gives 4, timeout 0 gives 1, retries -3
            // gives 0 and packet size 900 gives 500.
            setAndRead(settings, "9", "0", "-3", "900");
            assertEquals(4, handler.count);
            assertEquals(1, handler.timeout);
            assertEquals(0, handler.retries);
            assertEquals("500", handler.packetSize);
            // At the other ends, count 0 gives 2, timeout 99 gives 20, retries 9 gives 4 and
            // packet size 0 gives 1.
            setAndRead(settings, "0", "99", "9", "0");
            assertEquals(2, handler.count);
            assertEquals(20, handler.timeout);
            assertEquals(4, handler.retries);
            assertEquals("1", handler.packetSize);
        } finally {
            PropertiesHandler.isRemotePoller = false;
            // Clearing the shared settings and reloading returns the handler to the file's values.
            settings.clear();
            PingPatternsHandler.setParams();
        }
    }

    private static void setAndRead(PropertiesHandler settings, String count, String timeout, String retries, String packetSize) throws Exception {
        settings.setProperty("count", count);
        settings.setProperty("timeout", timeout);
        settings.setProperty("retries", retries);
        settings.setProperty("packetSize", packetSize);
        PingPatternsHandler.setParams();
    }
}
