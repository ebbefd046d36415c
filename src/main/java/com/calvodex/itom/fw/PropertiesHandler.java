package com.calvodex.itom.fw;

import java.util.Properties;

/**
 * <p>
 * Holds the settings shared by the poller. On a remote poller every ping setting is read from
 * here instead of the ping properties file, so its caller sets isRemotePoller and puts the
 * settings it was given into getInstance() before the ping handler class first loads.
 * </p>
 *
 */
public class PropertiesHandler extends Properties {

    public static boolean isRemotePoller = false;

    /**
     * Created once when the class loads; every getInstance() caller reads and writes these same
     * properties.
     */
    private static final PropertiesHandler PROPERTIESHANDLER = new PropertiesHandler();

    public static PropertiesHandler getInstance() {
        return PROPERTIESHANDLER;
    }
}
