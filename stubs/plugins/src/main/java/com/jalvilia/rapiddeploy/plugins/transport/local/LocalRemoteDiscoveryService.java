/*
 * STAND-IN for a remote discovery service (see README.md, "Stand-ins (stubs/)").
 * The service layer declares RemoteDiscoveryService and its base AbstractDiscoveryService, but no implementation: a
 * real one ran a discovery program on the hosts of the servers, which reported their operating system and the
 * installations found there. This one reaches a host through the server's local transport (this machine only): it
 * runs there the Java of the transport, which reports the operating system (the server's version) and itself, the
 * one installation found (named "java", of the Java version).
 */
package com.jalvilia.rapiddeploy.plugins.transport.local;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.service.environment.impl.AbstractDiscoveryService;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import jakarta.inject.Named;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discovers the hosts of servers reached through the local transport.
 */
@Named("remoteDiscoveryService")
public class LocalRemoteDiscoveryService extends AbstractDiscoveryService {

    /** The name of the installation found on a host: the Java that runs the deployments there. */
    public static final String JAVA_INSTALLATION = "java";

    private static final String CONNECTION_CHECK = "RapidDeploy connection test";
    private static final Pattern PROPERTY = Pattern.compile("^\\s*([\\w.]+) = (.*)$", Pattern.MULTILINE);

    /**
     * Runs an echo command on the host.
     */
    @Override
    public void testConnection(String realHostname, Server server) throws CommandInvocationException, CommandExecutionException {
        String output = runCommand("echo " + CONNECTION_CHECK, server, realHostname);
        if (!output.contains(CONNECTION_CHECK)) {
            throw new CommandExecutionException("Unexpected answer of [" + realHostname + "]: " + output);
        }
    }

    /**
     * @return the command that makes the transport's Java print the system properties of the host
     */
    @Override
    protected String createDiscoveryCommand(Server server) throws CommandInvocationException {
        return "\"" + getTransport(server).getJavaCommand().getAbsolutePath() + "\" -XshowSettings:properties -version";
    }

    /**
     * Runs the command on the first host of the server.
     */
    @Override
    protected Object runCommand(String discoveryCmd, Server server) throws CommandInvocationException {
        return runCommand(discoveryCmd, server, server.getHostnames().isEmpty() ? null : server.getHostnames().get(0));
    }

    /**
     * @return what was found on the host: its operating system as version and its Java installation; null when the
     *         host is not one of the server's
     */
    @Override
    protected Server getTargetServer(String hostname, Server server) throws CommandInvocationException {
        if (!server.getHostnames().contains(hostname)) {
            return null;
        }
        Map<String, String> properties = new HashMap<>();
        Matcher matcher = PROPERTY.matcher(runCommand(createDiscoveryCommand(server), server, hostname));
        while (matcher.find()) {
            properties.put(matcher.group(1), matcher.group(2).trim());
        }
        if (!properties.containsKey("os.name") || !properties.containsKey("java.version")) {
            throw new CommandInvocationException("No system properties reported by [" + hostname + "].");
        }
        Server found = new Server(server.getDisplayname());
        found.setHostname(hostname);
        found.setVersion(properties.get("os.name") + " " + properties.get("os.version") + " (" + properties.get("os.arch") + ")");
        Environment java = new Environment();
        java.setName(JAVA_INSTALLATION);
        java.setVersion(properties.get("java.version"));
        Set<Environment> environments = new HashSet<>();
        environments.add(java);
        found.setEnvironments(environments);
        return found;
    }

    private String runCommand(String command, Server server, String hostname) throws CommandInvocationException {
        try {
            return getTransport(server).executeCommandOnTarget(hostname, null, command);
        } catch (CommandInvocationException e) {
            throw e;
        } catch (Exception e) {
            throw new CommandInvocationException("The command on [" + hostname + "] failed: " + e.getMessage(), e);
        }
    }

    private static LocalTransportHandler getTransport(Server server) throws CommandInvocationException {
        AbstractTransportHandler<?> transport;
        try {
            transport = TransportHandlerFactory.getTransportImpl(server);
        } catch (RuntimeException e) {
            throw new CommandInvocationException(e.getMessage(), e);
        }
        if (!(transport instanceof LocalTransportHandler)) {
            throw new CommandInvocationException("The server [" + server.getDisplayname() + "] is not reached through the "
                    + LocalTransportHandler.PLUGIN_NAME + ": the local discovery reaches this machine only.");
        }
        return (LocalTransportHandler) transport;
    }
}
