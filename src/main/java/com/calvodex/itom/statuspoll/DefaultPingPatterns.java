/*
 * Constant default texts for reading ping output: reply, bytes, response-time and packet-loss
 * markers for Windows and Unix.
 */
package com.calvodex.itom.statuspoll;

public interface DefaultPingPatterns {
	static String DEFAULT_REPLY_FROM = "Reply from";
	static String DEFAULT_BYTES = "bytes";
	static String DEFAULT_WIN_RT = "Average";
	static String DEFAULT_WIN_PL = "loss";
	
	static String DEFAULT_UNIX_MATCHER = "64 bytes from";
	static String DEFAULT_UNIX_RT = "time";
	static String DEFAULT_UNIX_PL = "packet loss";
	
}
