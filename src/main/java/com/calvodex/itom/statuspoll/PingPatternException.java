/*
 * Checked exception for ping properties that cannot be read, found or compiled into patterns.
 */
package com.calvodex.itom.statuspoll;

public class PingPatternException extends Exception {
	public PingPatternException() {
		super();
	}
	
	public PingPatternException(String message) {
		super(message);
	}
	
	public PingPatternException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
