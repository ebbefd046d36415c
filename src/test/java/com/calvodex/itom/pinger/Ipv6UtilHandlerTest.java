/*
 * Checks the IPv6 helper's prefix, mask and network arithmetic, its classifying and parsing of
 * addresses, and that its native ping reports a failure instead of throwing where no native
 * library answers. Bad input is expected to surface as a runtime exception wrapping
 * InvalidDataException, which assertRefused checks.
 */
package com.calvodex.itom.pinger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.itom.exception.InvalidDataException;
import com.calvodex.itom.statuspoll.AvailDLLClass;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

public class Ipv6UtilHandlerTest {

    private final Ipv6UtilHandler util = new Ipv6UtilHandler();

    @Test
    public void computesNetworksAndMasks() {
        // A 68-bit prefix covers four whole 16-bit groups plus the top 4 bits of the fifth, so
        // ffff in that group keeps only f000 and every later group is cleared.
        assertEquals("2001:db8:0:0:f000:0:0:0", util.getIpv6AddressAsString(util.getNetworkAddress("2001:db8::ffff:1:2:3", 68)));
        assertEquals("ffff:ffff:ffff:ffff:f000:0:0:0", util.getIpv6AddressAsString(util.getNetMask(68)));
        // The mask ends at the lowest set bit of the network's last non-zero byte.
        assertEquals("ffff:ffff:f000:0:0:0:0:0", util.getNetMask("2001:db8::1", "2001:db8:f000::"));
        // With no non-zero byte in the network the derived mask has no bits; in the case above the
        // last non-zero byte is 0xf0, the fifth byte, which gives a 36-bit mask.
        assertEquals("0:0:0:0:0:0:0:0", util.getNetMask("::1", "::"));
        // For this network the default mask is a 64-bit prefix.
        assertEquals("ffff:ffff:ffff:ffff:0:0:0:0", util.getDefaultNetMask("2001:db8::"));
        assertTrue(util.inIPV6Net("2001:db8::1", "ffff:ffff::", "2001:db8:0::"));
        // Masking with ffff:ffff keeps the first two groups, and db9 differs from db8 there.
        assertFalse(util.inIPV6Net("2001:db9::1", "ffff:ffff::", "2001:db8::"));
        // An address that is not IPv6 is refused rather than taken as the all-zero network.
        assertFalse(util.inIPV6Net("127.0.0.1", "ffff:ffff::", "::"));
        assertRefused(() -> util.getNetMask("::1", "127.0.0.1"));
        assertRefused(() -> util.getNetMask(129));
    }

    @Test
    public void classifiesAndConvertsAddresses() {
        assertTrue(util.isLinkLocalAddress("fe80::1"));
        assertFalse(util.isLinkLocalAddress("::1"));
        assertTrue(util.isMulticastAddress("ff02::1"));
        assertFalse(util.isMulticastAddress("fe80::1"));
        // Each of the 16 bytes comes back as an unsigned int, so fe and 80 read as 254 and 128.
        assertArrayEquals(new int[] {254, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, util.getIpv6AddrArray("fe80::1"));
        assertRefused(() -> util.getIpv6AddrArray("127.0.0.1"));
        assertRefused(() -> util.getIpv6Address("g::1"));
    }

    @Test
    public void nativePingReportsFailureOffWindows() throws Exception {
        Properties props = util.nativePing6("::1");
        assertEquals("false", props.getProperty("result"));
        assertEquals("100", props.getProperty("packetLoss"));
        assertEquals("-1", props.getProperty("responseTime"));

        // On 64-bit Windows without AvailMonAsync.dll, in classes loaded afresh, the ping fails
        // without an error escaping and the library class still loads.
        String osName = System.getProperty("os.name");
        String arch = System.getProperty("sun.arch.data.model");
        System.setProperty("os.name", "Windows 10");
        System.setProperty("sun.arch.data.model", "64");
        try {
            // A loader with no parent reads Ping and AvailDLLClass from the build output again, so
            // their static setup runs under the faked os.name and data model instead of reusing
            // the classes already loaded.
            ClassLoader fresh = new URLClassLoader(new URL[] {Ping.class.getProtectionDomain().getCodeSource().getLocation()}, null);
            Object ping = fresh.loadClass(Ping.class.getName()).getConstructor().newInstance();
            assertTrue(((Map) ping.getClass().getMethod("ping", String.class).invoke(ping, "::1")).isEmpty());
            assertFalse(fresh.loadClass(AvailDLLClass.class.getName()).getField("isAvailMonDllLoaded").getBoolean(null));
        } finally {
            // The real properties are restored so later tests see the actual platform.
            System.setProperty("os.name", osName);
            System.setProperty("sun.arch.data.model", arch);
        }
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof InvalidDataException);
        }
    }
}
