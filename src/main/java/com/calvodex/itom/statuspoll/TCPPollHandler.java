package com.calvodex.itom.statuspoll;

import java.net.Socket;
import java.util.Properties;

/**
 *  Handles TCP polls, by just creating a socket connection and returns poll
 *	status, resp time, reason for failure if no socket got created. 
 */
public class TCPPollHandler {
	public Properties checkSocket(String source, int portNumber) {
		Properties retProps = new Properties();
		long startTime = System.currentTimeMillis();
		long endTime = 0;
		long respTime = 0;
		Socket sock = null;
		try {
			// Opening the connection is the whole check; no data is exchanged. The response time
			// is measured in wall-clock milliseconds.
			sock = new Socket(source, portNumber);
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
