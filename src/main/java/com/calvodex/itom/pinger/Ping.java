package com.calvodex.itom.pinger;

import com.calvodex.itom.statuspoll.AvailDLLClass;
import com.calvodex.itom.statuspoll.PingPatternsHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ping {

    private static Logger logger = Logger.getLogger(Ping.class.getName());

    public Map ping(String host) {
        Map pingProps = new HashMap();
        // The native call gets 4 echo requests, a 3000 timeout and the IPv6 source address from
        // PingPatternsHandler.
        int count = 4;
        String status = "false";
        String packetLoss = "100";
        String responseTime = "-1";
        try {
            // Native ping is only available on 64-bit Windows
            if ("64".equals(System.getProperty("sun.arch.data.model"))
                    && System.getProperty("os.name").indexOf("Windows") != -1) {
                // The code relies on icmpPinger returning at least three entries.
                String[] pingResults = new AvailDLLClass().icmpPinger(host, count, 3000, true, PingPatternsHandler.ipV6SrcAddress);
                status = pingResults[0];
                packetLoss = pingResults[1];
                responseTime = pingResults[2];
            } else {
                // On other platforms the defaults are reported: result false, 100 percent loss and
                // response time -1.
                logger.log(Level.SEVERE, "Linux native ping for host :: {0} not supported - ", host);
            }
            pingProps.put("result", status);
            pingProps.put("packetLoss", packetLoss);
            pingProps.put("responseTime", responseTime);
        } catch (Exception | LinkageError e) {
            // An exception here, or a library that cannot be loaded or linked, leaves the map
            // empty, with none of the three keys.
            logger.log(Level.SEVERE, "Exception while loading dll in ping - ", e);
        }
        return pingProps;
    }
}
