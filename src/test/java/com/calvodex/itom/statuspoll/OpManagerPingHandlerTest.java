/*
 * Runs the ping handler against the local machine and expects the ping and traceroute commands of
 * a Unix host as the settings file names them, so several tests need a working loopback and real
 * name lookup. Commands are built from the settings file or from a device's own settings and
 * checked before they run, and their output and result come back as Properties. The DLL helpers
 * are tested without calling any library.
 */
package com.calvodex.itom.statuspoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.regex.Matcher;

import org.junit.Test;

public class OpManagerPingHandlerTest {

    @Test
    public void pingsWithTheSettingsFile() {
        Properties props = OpManagerPingHandler.getExecPingProps("localhost");
        assertEquals("true", props.getProperty("result"));
        assertTrue(props.getProperty("output").contains("64 bytes from"));
        // The settings file's count and timeout show as -c 2 and -W 1.
        assertEquals("/bin/ping -c 2 -W 1 localhost", props.getProperty("command"));
        assertTrue(OpManagerPingHandler.ping("127.0.0.1", 0));
    }

    @Test
    public void refusesWhatIsNotOneHostAndFailsWhatDoesNotAnswer() {
        // A name that starts like an option or holds a space is refused before any command runs,
        // so the output stays empty.
        for (String host : new String[] {"-f", "a b"}) {
            Properties props = OpManagerPingHandler.getExecPingProps(host);
            assertEquals("false", props.getProperty("result"));
            assertEquals("", props.getProperty("output"));
        }
        assertEquals("false", OpManagerPingHandler.getExecPingProps("no-such-host.invalid").getProperty("result"));
        // A command that cannot be started ends the poll instead of leaving it waiting.
        Properties props = OpManagerPingHandler.executePingCmd("/no/such/ping 127.0.0.1", 0, false, new Properties(), false);
        assertEquals("false", props.getProperty("result"));
    }

    @Test
    public void pingsWithADevicesOwnSettings() {
        Properties pingProp = new Properties();
        pingProp.setProperty("numberOfRequests", "1");
        pingProp.setProperty("timeout", "0");
        pingProp.setProperty("retries", "0");
        pingProp.setProperty("packetSize", "56");
        Properties props = OpManagerPingHandler.getExecPingProps("127.0.0.1", pingProp, false, false, new Properties(), false);
        // The device's single request is used as given, a zero timeout shows as -W 1, and the
        // packet size adds -s.
        assertEquals("/bin/ping -c 1 -W 1 -s 56 127.0.0.1", props.getProperty("command"));
        assertEquals("true", props.getProperty("result"));
    }

    @Test
    public void workflowPingGoesThroughProcessBuilderOnce() {
        OpManagerPingHandler.setWorkFlowPing("WorkflowPing");
        assertEquals("true", OpManagerPingHandler.getExecPingProps("localhost").getProperty("result"));
        // The ProcessBuilder path merges the error output into the output; the command path does not.
        OpManagerPingHandler.setWorkFlowPing("WorkflowPing");
        assertTrue(OpManagerPingHandler.getExecPingProps("no-such-host.invalid").getProperty("output").contains("no-such-host.invalid"));
        assertEquals("", OpManagerPingHandler.getExecPingProps("no-such-host.invalid").getProperty("output"));
    }

    @Test
    public void tracesTheRoute() {
        Properties props = OpManagerPingHandler.traceRoute("127.0.0.1", "3", "30");
        // The hop limit 3 becomes -m 3, while 30 does not show in the command.
        assertEquals("/usr/sbin/traceroute -m 3 127.0.0.1", props.getProperty("command"));
        assertTrue(props.getProperty("output").contains("127.0.0.1"));
        // The other arguments are checked too: a hop value holding a semicolon is refused with the
        // invalidHost error.
        assertEquals("invalidHost", OpManagerPingHandler.traceRoute("127.0.0.1", "3;x", "30").getProperty("error"));
    }

    @Test
    public void givesThePingOutputToTheSnapshotPage() {
        assertTrue(OpManagerPingHandler.getPingResultFromSnapShotPage("localhost").contains("64 bytes from"));
        // A refused host yields a message key instead of ping output.
        assertEquals("webclient.discovery.ping.failed", OpManagerPingHandler.getPingResultFromSnapShotPage("a b"));
    }

    @Test
    public void pingsIpv6() throws Exception {
        assertEquals("true", OpManagerPingHandler.nativePing6("::1").getProperty("result"));
        assertEquals("true", OpManagerPingHandler.execPing6("::1").getProperty("result"));
    }

    @Test
    public void dllHelpersReadAndWriteTheWindowsForm() throws Exception {
        // The Windows-form command is split into host, count and timeout, in that order.
        String[] args = OpManagerPingHandler.extractPingArgs("ping -n 2 -w 12000 127.0.0.1", null, false);
        assertEquals("127.0.0.1", args[0]);
        assertEquals("2", args[1]);
        assertEquals("12000", args[2]);
        Properties prop = new Properties();
        prop.setProperty("ipAddress", "::1");
        // When the flag is true the host comes from the ipAddress setting rather than from the
        // command.
        assertEquals("::1", OpManagerPingHandler.extractPingArgs("ping -n 1 -w 1000 localhost", prop, true)[0]);

        // The DLL's answer is turned into text that the Windows patterns read back.
        PingPatternsHandler patterns = PingPatternsHandler.getInstance();
        String output = OpManagerPingHandler.dllToCmdOptConverter("127.0.0.1", "true", "25", "7");
        // On success the text is built around the host without spaces, and the patterns read 7
        // back as the response time and 25 as the packet loss.
        assertTrue(output.startsWith("Reply from127.0.0.1bytes=32->"));
        Matcher rt = patterns.windows_ResponseTimePattern.matcher(output);
        assertTrue(rt.find());
        assertEquals("7", rt.group(1));
        Matcher pl = patterns.windows_PacketLossPattern.matcher(output);
        assertTrue(pl.find());
        assertEquals("25", pl.group(1));
        assertTrue(OpManagerPingHandler.dllToCmdOptConverter("127.0.0.1", "false", "100", "-1").startsWith("127.0.0.1-> "));

        assertTrue(OpManagerPingHandler.dllResponseValidator("cmd", new String[] {"true", "0", "7"}, 1000));
        // The answer's first field is checked: true passes and maybe is refused.
        assertFalse(OpManagerPingHandler.dllResponseValidator("cmd", new String[] {"maybe", "0", "7"}, 1000));
    }
}
