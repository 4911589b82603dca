/*
 * STAND-IN for the AgentServiceHelper of the remoting transport plugin (see README.md, "Stand-ins (stubs/)").
 * That plugin runs the server's built-in agent, which target machines reach over the network; it can't be had here.
 * This one has only the static methods the built-in agent (BuiltInAgentBean) calls: it keeps the settings it is
 * given and whether the agent runs, and opens no port.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Built-in agent stand-in: its settings and whether it runs.
 */
public final class AgentServiceHelper {

    private static final Log log = LogFactory.getLog(AgentServiceHelper.class);

    private static final Map<String, Object> settings = new LinkedHashMap<>();

    private static boolean running;

    private AgentServiceHelper() {
    }

    /** Keeps the agent's settings; the two flags are kept as given (false and true for the built-in agent). */
    public static void doAgentSetup(String host, String port, String bindPorts, String sslPort, String sslBindPorts,
            String transport, String multicastPort, String multicastAddress, String multicastBindAddress,
            String multicastDefaultIp, boolean standalone, String authServers, boolean builtIn) {
        settings.clear();
        settings.put("host", host);
        settings.put("port", port);
        settings.put("bindPorts", bindPorts);
        settings.put("sslPort", sslPort);
        settings.put("sslBindPorts", sslBindPorts);
        settings.put("transport", transport);
        settings.put("multicastPort", multicastPort);
        settings.put("multicastAddress", multicastAddress);
        settings.put("multicastBindAddress", multicastBindAddress);
        settings.put("multicastDefaultIp", multicastDefaultIp);
        settings.put("standalone", standalone);
        settings.put("authServers", authServers);
        settings.put("builtIn", builtIn);
    }

    public static void startAgent() {
        running = true;
        log.info("Built-in agent started (stand-in, no port opened): " + settings);
    }

    public static void stopAgent() {
        running = false;
        log.info("Built-in agent stopped.");
    }

    public static void destroyAgent() {
        running = false;
        settings.clear();
    }
}
