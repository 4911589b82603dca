/*
 * Holds the settings for an agent that runs inside this process and drives its lifecycle by
 * calling static methods on a helper class found by name at run time. startAgent runs the one-time
 * setup with the stored settings, then starts the agent. stopAgent only stops it. destroyAgent
 * clears both state flags, so the next start repeats the setup. Each flag is changed only after
 * the reflective call returns without throwing. The settings are plain strings and are passed
 * through as given.
 */
package com.jalvilia.rapiddeploy.service.remoting.server;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;

import java.lang.reflect.Method;

public class BuiltInAgentBean {

    /**
     * Defaults to false and is not read by the lifecycle methods here; BuiltInAgentFactoryBean
     * uses it to decide auto-startup and whether to validate the other settings.
     */
    private boolean enabled = false;

    private String host;

    private String port;

    private String bindPorts;

    private String sslPort;

    private String sslBindPorts;

    private String transport;

    private String multicastAddress;

    private String multicastBindAddress;

    private String multicastDefaultIp;

    private String multicastPort;

    private String authServers;

    private String backwardCompatibility;

    /**
     * Lets repeated starts after a stop skip doAgentSetup; only destroyAgent or the setter clears
     * it.
     */
    private boolean setupDone = false;

    /**
     * Mirrors whether the helper's startAgent last succeeded; BuiltInAgentFactoryBean reports it
     * as its own running state.
     */
    private boolean running = false;

    public void startAgent() throws Exception {
        if (!isSetupDone()) {
            // Arguments are applied by position, so this order (multicast port before the
            // addresses, plus two literal booleans in fixed slots) must match the helper method's
            // parameter list exactly.
            invokeOnAgentServiceHelper("doAgentSetup", host, port, bindPorts, sslPort, sslBindPorts, transport,
                    multicastPort, multicastAddress, multicastBindAddress, multicastDefaultIp, false, authServers, true);
            // Set only after setup returns normally; if setup throws, the flag stays false and the
            // next start retries setup.
            setSetupDone(true);
        }
        invokeOnAgentServiceHelper("startAgent");
        // If the helper's startAgent throws, this line is skipped and the bean still reports not
        // running.
        setRunning(true);
    }

    public void stopAgent() throws Exception {
        invokeOnAgentServiceHelper("stopAgent");
        setRunning(false);
    }

    public void destroyAgent() throws Exception {
        invokeOnAgentServiceHelper("destroyAgent");
        setRunning(false);
        // Clearing this forces a full setup with the current settings on the next startAgent.
        setSetupDone(false);
    }

    /**
     * Matches on name alone, so the first declared method with that name is invoked whatever its
     * parameter types; the order returned by getDeclaredMethods is not specified.
     */
    private void invokeOnAgentServiceHelper(final String methodName, final Object... args) throws Exception {
        String className = "com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.AgentServiceHelper";
        for (final Method method : ReflectionUtils.getClassWithName(className).getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                // A null receiver requires the target method to be static; exceptions thrown by
                // the target arrive wrapped in InvocationTargetException.
                method.invoke(null, args);
                return;
            }
        }
        // Reached only when the helper class declares no method with the requested name.
        throw new RapidDeployException("Method [" + methodName + "] not found on [" + className + "] class.");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public String getBindPorts() {
        return bindPorts;
    }

    public void setBindPorts(String bindPorts) {
        this.bindPorts = bindPorts;
    }

    public String getSslPort() {
        return sslPort;
    }

    public void setSslPort(String sslPort) {
        this.sslPort = sslPort;
    }

    public String getSslBindPorts() {
        return sslBindPorts;
    }

    public void setSslBindPorts(String sslBindPorts) {
        this.sslBindPorts = sslBindPorts;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public String getMulticastBindAddress() {
        return multicastBindAddress;
    }

    public void setMulticastBindAddress(String multicastBindAddress) {
        this.multicastBindAddress = multicastBindAddress;
    }

    public String getMulticastDefaultIp() {
        return multicastDefaultIp;
    }

    public void setMulticastDefaultIp(String multicastDefaultIp) {
        this.multicastDefaultIp = multicastDefaultIp;
    }

    public String getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(String multicastPort) {
        this.multicastPort = multicastPort;
    }

    public String getAuthServers() {
        return authServers;
    }

    public void setAuthServers(String authServers) {
        this.authServers = authServers;
    }

    public String getBackwardCompatibility() {
        return backwardCompatibility;
    }

    public void setBackwardCompatibility(String backwardCompatibility) {
        this.backwardCompatibility = backwardCompatibility;
    }

    public void setSetupDone(boolean setupDone) {
        this.setupDone = setupDone;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void setRunning(final boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

}
