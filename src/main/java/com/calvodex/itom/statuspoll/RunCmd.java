package com.calvodex.itom.statuspoll;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one command line in its own thread and keeps its output, its error output and its exit
 * value. The caller polls finished, which is set last, also when the command cannot be started.
 */
public class RunCmd extends Thread {
	private static Logger logger = Logger.getLogger("pollerout");
	private String cmd;
	public StringBuffer stdout = new StringBuffer();
	public StringBuffer stderr = new StringBuffer();
	/**
	 * True once the command has run to its end, whatever its exit value.
	 */
	public boolean result = false;
	/**
	 * Stays -1 when the command could not be started or failed before waitFor returned.
	 */
	public int exitValue = -1;
	/**
	 * Volatile so a polling thread sees the write; it is set in finally, after stdout, stderr and
	 * exitValue.
	 */
	public volatile boolean finished = false;

	public RunCmd(String cmd) {
		this.cmd = cmd;
	}

	public void run() {
		try {
			final Process process = Runtime.getRuntime().exec(cmd);
			// The error stream is read in a second thread, so neither pipe can fill and block the
			// command.
			Thread errorReader = new Thread() {
				public void run() {
					readAll(process.getErrorStream(), stderr);
				}
			};
			errorReader.start();
			readAll(process.getInputStream(), stdout);
			// Joined before waitFor so stderr is complete by the time finished is set.
			errorReader.join();
			exitValue = process.waitFor();
			result = true;
		} catch (Exception e) {
			stderr.append(e.getMessage());
			logger.log(Level.SEVERE, "Exception while running the command " + cmd + " - ", e);
		} finally {
			finished = true;
		}
	}

	private static void readAll(InputStream is, StringBuffer sb) {
		try {
			// Blocks until the stream ends; bytes are decoded with the platform default charset.
			sb.append(new String(is.readAllBytes()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while reading the command output - ", e);
		}
	}
}
