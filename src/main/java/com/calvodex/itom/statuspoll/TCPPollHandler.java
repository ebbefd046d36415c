package com.calvodex.itom.statuspoll;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 *  Handles TCP polls, by just creating a socket connection and returns poll
 *	status, resp time, reason for failure if no socket got created. 
 */
public class TCPPollHandler {
	/**
	 * Milliseconds to wait for the connection, so a host that drops the attempt is reported down
	 * instead of stalling the poll for the system's own connect timeout.
	 */
	private static final int CONNECT_TIMEOUT = 5000;

	public Properties checkSocket(String source, int portNumber) {
		Properties retProps = new Properties();
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		long respTime = 0;
		Socket sock = null;
		try {
			// Opening the connection is the whole check; no data is exchanged. The response time
			// is measured in wall-clock milliseconds.
			sock = new Socket();
			sock.connect(new InetSocketAddress(source, portNumber), CONNECT_TIMEOUT);
			sock.close();
			endTime = System.currentTimeMillis();
			respTime = endTime - startTime;
			retProps.setProperty("result","true");
			retProps.setProperty("respTime", String.valueOf(respTime));
			// The timestamps are stored as Long objects, so getProperty returns null for them and
			// they must be read with get.
			retProps.put("reqSentTime",startTime);
			retProps.put("respRecTime", endTime);
			retProps.put("tcpErrorMsg", " \n connected Source : "+source+" portNumber : "+portNumber);
		} catch (Exception excep) {
			// On failure only result and tcpErrorMsg are set; respTime and the timestamps are
			// absent.
			retProps.setProperty("result","false");
			retProps.setProperty("tcpErrorMsg", excep.getMessage() + " \n Source : "+source+" portNumber : "+portNumber);		
		} finally {
			if (sock != null) {
				try {
					sock.close();
				} catch (Exception e) {
				}
			}
		}
		return retProps;
	}
}
