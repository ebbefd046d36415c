/*
 * Parses, checks and converts IPv6 addresses as 16-byte arrays: it tests whether a string resolves
 * to IPv6, derives network addresses and netmasks from prefix lengths or addresses, formats byte
 * arrays as colon-separated hex, and tests address scopes. Most methods go through
 * validateIpv6Address, which resolves the string with InetAddress.getByName and throws a
 * RuntimeException wrapping InvalidDataException for anything that is not IPv6. Masked byte arrays
 * are turned back into text by getIpv6AddressAsString, so every string result uses that format.
 * nativePing6 hands off to Ping6 and repackages its result.
 */
package com.calvodex.itom.pinger;

import com.calvodex.itom.exception.AccessDeniedException;
import com.calvodex.itom.exception.InvalidDataException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ipv6UtilHandler  {

    private static Logger logger = Logger.getLogger("discoveryout");

    /**
     * With 8 bits per byte and 16 bytes per address, the largest prefix length is 128.
     */
    int numberOfBitsPerByte = 8;
    int numberOfBytesForIpv6Address = 16;

    /**
     * Any string that getByName resolves to an Inet6Address counts, which includes a host name
     * with an IPv6 record; a resolution failure gives false instead of an exception.
     */
    public boolean isIpv6Address(String address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(address);
            return (inetAddr instanceof Inet6Address);
        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * The InvalidDataException thrown for a non-IPv6 address is caught by the same block, so every
     * failure reaches the caller as a RuntimeException wrapping an InvalidDataException whose
     * message is the inner exception's text.
     */
    public String getIpv6Address(String ipv6Address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(ipv6Address);
            if (!(inetAddr instanceof Inet6Address)) {
                throw new InvalidDataException("The given address is not a valid ipv6 address.");
            }
            return inetAddr.getHostAddress();
        } catch (Exception ex) {
            throw new RuntimeException(new InvalidDataException(ex.toString()));
        }
    }

    /**
     * The input is trimmed inside the try, so a null string also ends in the wrapped exception. An
     * address that resolves to IPv4 skips the catch, so its exception carries an empty message.
     */
    private InetAddress validateIpv6Address(String address) {
        String message = "";
        try {
            InetAddress inetAddr = InetAddress.getByName(address.trim());
            if (inetAddr instanceof Inet6Address) {
                return inetAddr;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception when validate the Ipv6Address - ", e.toString());
            message = e.toString();
        }
        throw new RuntimeException(new InvalidDataException(message));
    }

    /**
     * The result holds the 16 address bytes in network order, each as 0 to 255.
     */
    public int[] getIpv6AddrArray(String ipv6Addr) {
        int ipv6addr[] = new int[numberOfBytesForIpv6Address];
        InetAddress inetAddr = validateIpv6Address(ipv6Addr);
        byte address[] = inetAddr.getAddress();
        for (int i = 0; i < address.length; ++i) {
            // Bytes are masked, so 0xFE becomes 254 rather than -2.
            ipv6addr[i] = address[i] & 0xFF;
        }
        return ipv6addr;
    }

    /**
     * Keeps the first addressPrefixLength bits and zeroes the rest. For prefix 68, eight bytes are
     * copied whole and byte 8 is ANDed with 0xFF << 4, so 0xab becomes 0xa0. Prefix 128 copies all
     * 16 bytes; a prefix above 128 or below 0 fails on an array index and reaches the caller
     * wrapped.
     */
    public byte[] getNetworkAddress(String ipAddress, int addressPrefixLength) {
        byte subNetAddress[] = new byte[numberOfBytesForIpv6Address];
        try {
            byte address[] = validateIpv6Address(ipAddress).getAddress();
            int numberOfBytes = addressPrefixLength / numberOfBitsPerByte;
            int remainingBits = addressPrefixLength - (numberOfBytes * numberOfBitsPerByte);
            System.arraycopy(address, 0, subNetAddress, 0, numberOfBytes);
            if (remainingBits > 0) {
                int nextByteVal = (address[numberOfBytes] & (0xFF << (numberOfBitsPerByte - remainingBits)));
                subNetAddress[numberOfBytes] = (byte) nextByteVal;
            }
            return subNetAddress;
        } catch (Exception ex) {
            throw new RuntimeException(new InvalidDataException(ex.toString()));
        }
    }

    /**
     * The argument is only validated; the result is always ffff:ffff:ffff:ffff:0:0:0:0.
     */
    public String getDefaultNetMask(String network) {
        byte[] address = validateIpv6Address(network).getAddress();
        byte[] netmask = new byte[numberOfBytesForIpv6Address];
        for (int i = 0; i < numberOfBytesForIpv6Address; i++) {
            // The default IPv6 subnet is /64: the first eight bytes are 0xFF.
            netmask[i] = (byte) (i < numberOfBytesForIpv6Address / 2 ? 0xFF : 0);
        }
        return getIpv6AddressAsString(netmask);
    }

    /**
     * For 60, bytes 0 to 6 become 0xFF and byte 7 gets 0xFF << 4, which the byte cast cuts to
     * 0xF0; 0 gives an all-zero mask.
     */
    public byte[] getNetMask(int addressPrefixLength) {
        if (addressPrefixLength > numberOfBitsPerByte * numberOfBytesForIpv6Address) {
            throw new RuntimeException(new InvalidDataException("The given addressPrefix is invalid length."));
        }
        byte[] netmask = new byte[numberOfBytesForIpv6Address];
        int numberOfBytes = addressPrefixLength / numberOfBitsPerByte;
        for (int i = 0; i < numberOfBytes; ++i) {
            netmask[i] = (byte) 0xFF;
        }
        int remainingBits = addressPrefixLength - (numberOfBytes * numberOfBitsPerByte);
        if (remainingBits > 0) {
            int nextByteVal = (0xFF << (numberOfBitsPerByte - remainingBits));
            netmask[numberOfBytes] = (byte) nextByteVal;
        }
        return netmask;
    }
    
    /**
     * Both arguments must resolve to IPv6. Each pair of bytes is ANDed, and a failure is logged
     * and rethrown unchanged.
     */
    public String getIpv6NetworkAddress(String ipv6Address, String netmask) {
        byte[] networkAddr = new byte[numberOfBytesForIpv6Address];
        try {
            byte[] address = validateIpv6Address(ipv6Address).getAddress();
            byte[] netmaskAddress = validateIpv6Address(netmask).getAddress();
            for (int i = 0; i < numberOfBytesForIpv6Address; i++) {
                networkAddr[i] = (byte) (address[i] & netmaskAddress[i]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception when validate the IPv6 NetworkAddress - ", e.toString());
            throw e;
        }
        return getIpv6AddressAsString(networkAddr);
    }

    /**
     * Infers a mask from where networkAddress ends, scanning 16-bit groups from the right for the
     * last non-zero group. For 2001:db8:: the scan stops at group 1, byte 3 is 0xb8 and not zero,
     * so bytes 0 to 2 and 3 are set to 0xFF. Then the lowest set bit of 0xb8, bit 3, turns byte 3
     * into 0xFF << 3 = 0xf8, giving ffff:fff8:0:0:0:0:0:0. An all-zero network gives an all-zero
     * mask.
     */
    public String getNetMask(String ipv6Address, String networkAddress) {
        byte[] netmask = new byte[numberOfBytesForIpv6Address];
        try {
            byte[] networkAddr = validateIpv6Address(networkAddress).getAddress();
            int firstZeroOctetPosition = 0;
            for (int i = netmask.length - 1; i > 0; i -= 2) {
                if ((networkAddr[i] & 0xFF) > 0 || (networkAddr[i - 1] & 0xFF) > 0) {
                    firstZeroOctetPosition = i;
                    break;
                }
            }
            // If only the group's high byte is non-zero, as in 2001:db00::, the position stays on
            // the low byte, so the mask ends at the high byte.
            if ((networkAddr[firstZeroOctetPosition] & 0xFF) > 0) {
                firstZeroOctetPosition++;
            }
            
            for(int cnt = 0; cnt < firstZeroOctetPosition; cnt++){
                netmask[cnt] = (byte) 0xFF;
            }

            // The lowest set bit of the last non-zero byte, just before firstZeroOctetPosition, ends
            // the mask, so a boundary byte of 0xf0 gives 0xf0.
            for (int i = 0; i < numberOfBitsPerByte && firstZeroOctetPosition > 0; i++) {
                if(((networkAddr[firstZeroOctetPosition - 1] >> i) & 0x01) == 1){
                    netmask[firstZeroOctetPosition - 1] = (byte)(0xFF << (i));
                    break; 
                }
            }            
        } catch (Exception exp) {
            logger.log(Level.SEVERE, " Error while calculating netmask. - ", exp.toString());
            throw exp;
        }
        return getIpv6AddressAsString(netmask);
    }
    

    /**
     * Compares the masked ipaddr, in getIpv6AddressAsString form, with network as rewritten by
     * getHostAddress, which writes all eight groups in lower-case hex without leading zeros or
     * "::". If network cannot be resolved it is compared as given, and any failure while masking
     * gives false.
     */
    public boolean inIPV6Net(String ipaddr, String netmask, String network) {
        String net = null;
        try {
            net = getIpv6NetworkAddress(ipaddr, netmask);
        } catch (Exception ex) {
            return false;
        }
        try {
            network = InetAddress.getByName(network).getHostAddress();
        } catch (UnknownHostException unkHostExp) {
        }
        if (net.equals(network)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes eight lower-case hex groups separated by colons, without "::" compression; bytes 20
     * 01 0d b8 followed by zeros give 2001:db8:0:0:0:0:0:0. Only leading zeros are dropped, so the
     * pair 01 00 gives 100.
     */
    public String getIpv6AddressAsString(byte ipv6addr[]) {

        if (ipv6addr.length != numberOfBytesForIpv6Address) {
            throw new RuntimeException(new InvalidDataException("The given ipv6address is invalid length."));
        }
        StringBuilder addrBuf = new StringBuilder();
        for (int i = 0; i < numberOfBytesForIpv6Address; i += 2) {
            // A zero high byte is left out and the low byte is written without its leading zero,
            // so 00 0a gives a and 00 00 gives 0.
            if (ipv6addr[i] == (byte) 0) {
                getHexString(addrBuf, ipv6addr[i + 1], true);
            } else {
                getHexString(addrBuf, ipv6addr[i], true);
                getHexString(addrBuf, ipv6addr[i + 1], false);
            }
            addrBuf.append(":");
        }
        // The trailing colon becomes a space, which trim then removes.
        addrBuf.setCharAt((addrBuf.length() - 1), ' ');
        return addrBuf.toString().trim();
    }
    private static final char[] HEXSTRING = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public void getHexString(StringBuilder addrBuf, byte hexval, boolean skipLeadingZero) {
        // Masking with 0xFF before the shift keeps a negative byte such as 0xf8 from producing a
        // sign-extended, out-of-range index.
        int firstHex = ((hexval & 0xFF) >> 4);
        if ((firstHex == 0) && (skipLeadingZero)) {
            addrBuf.append(HEXSTRING[(hexval & 0x0F)]);
        } else {
            addrBuf.append(HEXSTRING[firstHex]);
            addrBuf.append(HEXSTRING[(hexval & 0x0F)]);
        }
    }

    /**
     * Each scope check returns false for input that does not resolve to IPv6, because the wrapped
     * exception is swallowed.
     */
    public boolean isLinkLocalAddress(String ipaddress) {
        try {
            InetAddress inetAddr = validateIpv6Address(ipaddress);
            return inetAddr.isLinkLocalAddress();
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean isAnyLocalAddress(String ipaddress) {
        try {
            InetAddress inetAddr = validateIpv6Address(ipaddress);
            return inetAddr.isAnyLocalAddress();
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * For an Inet6Address this tests the fec0::/10 site-local prefix.
     */
    public boolean isSiteLocalAddress(String ipaddress) {
        try {
            InetAddress inetAddr = validateIpv6Address(ipaddress);
            return inetAddr.isSiteLocalAddress();
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean isMulticastAddress(String ipaddress) {
        try {
            InetAddress inetAddr = validateIpv6Address(ipaddress);
            return inetAddr.isMulticastAddress();
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The list holds every interface name the platform reports, whatever its addresses. On an
     * exception it is logged, and the names gathered so far are returned.
     */
    public List getInterfaceNames() {
        List intfNames = new ArrayList();
        try {
            Enumeration nwIntfs = NetworkInterface.getNetworkInterfaces();
            while (nwIntfs.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface) nwIntfs.nextElement();
                intfNames.add(intf.getName());
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getInterfaceNames - ", ex);
        }
        return intfNames;
    }

    /**
     * Ping6 inherits Ping.ping, so on a platform other than 64-bit Windows the properties hold
     * result false, packetLoss 100 and responseTime -1. A null map becomes a RuntimeException
     * wrapping AccessDeniedException.
     */
    public Properties nativePing6(String host) {
        Ping6 ping = new Ping6();
        Map pingResp = ping.ping(host);
        if (pingResp != null) {
            Properties toReturn = new Properties();
            toReturn.putAll(pingResp);
            return toReturn;
        } else {
            throw new RuntimeException(new AccessDeniedException(" Access denined."));
        }
    }
}
