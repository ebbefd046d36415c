/*
 * Finds the server's root directory once, in a static initializer, and builds fixed paths to
 * configuration and library files from it. The root comes from the server.home system property, or
 * from user.dir when that property is unset. It then gets forward slashes, steps up one level if
 * it ends in bin, and is made canonical. Static fields are set in textual order, so the path
 * constants below the block see the finished root.
 */
package com.calvodex.itom.fw;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Represents all constants for data files
 * </p>
 *
 */
public class FileConstants {

    public static String rootDir = null;

    static {
        rootDir = System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("user.dir");

        Logger.getLogger("rcout").log(Level.INFO, "Server home :: " + System.getProperty("server.home"));
        Logger.getLogger("rcout").log(Level.INFO, "User dir :: " + System.getProperty("user.dir"));

        rootDir = rootDir.replace(File.separatorChar, '/');
        // A root such as /opt/app/bin becomes /opt/app/bin/../, which the canonical step turns
        // into /opt/app. Because the check needs a length above 3, a root of exactly "bin" takes
        // the else branch.
        if (rootDir.length() > 3 && rootDir.substring(rootDir.length() - 3, rootDir.length()).equals("bin")) {
            rootDir = rootDir + "/../";
        } else {
            rootDir = rootDir + "/";
        }
        // Removes ".." from the path by taking the canonical path
        try {
            rootDir = new File(rootDir).getCanonicalPath();
        } catch (IOException e) {
            // If this fails, rootDir keeps the slash form with its trailing "/" or "/../".
            Logger.getLogger("rcerr").log(Level.SEVERE, "Error getting canonical path for root directory: " + e.getMessage(), e);
        }
        Logger.getLogger("rcout").log(Level.INFO, "RootDir set  as : " + rootDir);
    }

    /**
     * These must stay below the static block; placed above it, they would be built while rootDir
     * is still null and would start with "null".
     */
    public static final String CONF_DIR = rootDir + File.separator + "conf";
    public static final String LIB_DIR = rootDir + File.separator + "lib";
    public static final String OPM_PING_PROPERTIES = CONF_DIR + File.separator + "OpManager" + File.separator + "Ping.properties";
    public static final String AVAILMONASYNC_DLL = rootDir + File.separator + "lib" + File.separator + "AvailMonAsync.dll";
    public static final String THREADS_CONF = rootDir + File.separator + "conf" + File.separator + "threads.conf";
    public static final String DEVICE_INVENTORY_INFO_XML = rootDir + File.separator + "conf" + File.separator + "DeviceInventoryInfo.xml";
    public static final String DEVICE_INVENTORY_MAPPING_XML = rootDir + File.separator + "conf" + File.separator + "DeviceInventoryMapping.xml";
}
