package com.calvodex.itom.statuspoll;

import com.calvodex.itom.fw.FileConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class loads the AvailMonAsync.dll.
 * 
 */
public class AvailDLLClass {
	public static boolean isAvailMonDllLoaded=false;
	private static Logger logger=Logger.getLogger("pollerout");
	
	static{
		String vmArch=System.getProperty("sun.arch.data.model");
		// The library is loaded only on a 64-bit JVM running on Windows; everywhere else
		// isAvailMonDllLoaded stays false, as it does when the library cannot be loaded, so check
		// it before calling icmpPinger.
		if("64".equals(vmArch) && System.getProperty("os.name").indexOf("Windows")!=-1){
			try{
				System.load(FileConstants.AVAILMONASYNC_DLL);
				isAvailMonDllLoaded=true;
				logger.log(Level.SEVERE,"******OpManagerPing 64 bit Successfully Loaded AvailMonAsync.dll*******");
			}catch(UnsatisfiedLinkError ule){
				logger.log(Level.SEVERE,"******Unable to load AvailMonAsync.dll******* - ",ule);
			}
		}else{
			logger.log(Level.SEVERE, "******Unable to load AvailMonAsync.dll******* system arch :: {0}",vmArch);
		}
		
		
	}
	/**
	 * Implemented in the loaded library; calling it when the load was skipped throws
	 * UnsatisfiedLinkError.
	 */
	public native String[] icmpPinger(String host,int packetCount,int timeout,boolean useipv4,String packetSize);
}
