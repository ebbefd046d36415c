package com.calvodex.itom.statuspoll;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes log messages of AvailMonAsync.dll to the poller log.
 * 
 */
public class AvailDllLogger {
	
	private static Logger availDllOut=Logger.getLogger("pollerout");
	
	/**
	 * The level argument is ignored, so every message from the library is logged at SEVERE;
	 * message must not be null.
	 */
	public static void printLog(int logLevel, Object message) {
		availDllOut.log(Level.SEVERE,message.toString());
	}
}
