package com.jalvilia.rapiddeploy.plugins.transport.local;

import java.io.Serializable;

/**
 * The fields of the local transport stand-in plugin (its ui-plugin.xml).
 */
public class LocalTransportData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** other names of this machine (commas or spaces between them) besides loopback addresses and its host name */
    private String localHostnames;

    /** the Java home whose java runs the deployments; ${VARIABLE}s are replaced */
    private String javaHome;

    public String getLocalHostnames() {
        return localHostnames;
    }

    public String getJavaHome() {
        return javaHome;
    }
}
