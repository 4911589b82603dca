/*
 * Connects the built-in agent to the Spring container. At initialization it checks the agent
 * settings. On context start it launches the agent and creates or updates a repository record
 * describing the local machine. On shutdown it stops and destroys the agent. The agent's enabled
 * flag drives both auto-startup and validation. Failures in start, stop and destroy are logged
 * rather than rethrown, so context startup and shutdown go on even when the agent fails.
 */
package com.jalvilia.rapiddeploy.service.remoting.server;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.inject.Inject;

import java.net.UnknownHostException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.SmartLifecycle;
import org.springframework.dao.EmptyResultDataAccessException;

public class BuiltInAgentFactoryBean implements InitializingBean, DisposableBean, SmartLifecycle {

    private static final Log log = LogFactory.getLog(BuiltInAgentFactoryBean.class);

    /**
     * The highest phase value means this bean starts after every lower-phase lifecycle bean and
     * stops before them.
     */
    private int phase = Integer.MAX_VALUE;

    /**
     * All settings and state flags are read from whatever instance is held here; setAgent replaces
     * this default.
     */
    private BuiltInAgentBean agent = new BuiltInAgentBean();

    @Inject
    private ServerRepository serverRepository;

    public BuiltInAgentBean getAgent() {
        return agent;
    }

    public void setAgent(final BuiltInAgentBean agent) {
        this.agent = agent;
    }

    @Override
    public void start() {
        // Any failure, including one from the agent itself, is only logged, and the server record
        // is not touched if startAgent throws.
        try {
            agent.startAgent();
            OsType osType = OsType.getCurrentOsType();
            // Uses the OS type's constant name in lower case, so each OS type maps to a single
            // server record name.
            String serverDisplayName = "localhost_" + osType.name().toLowerCase();
            try {
                // The repository signals a missing record by throwing
                // EmptyResultDataAccessException, which routes to the insert branch below.
                Server server = serverRepository.findByName(serverDisplayName);
                updateServer(osType, server, false);
                serverRepository.save(server);
            } catch (EmptyResultDataAccessException e) {
                Server newServer = new Server(serverDisplayName.toString());
                updateServer(osType, newServer, true);
                // New records go through insert, while existing ones found above go through save.
                serverRepository.insert(newServer);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Overwrites hostname, product, version and build store on every startup. The enabled flag is
     * recomputed only for new servers or servers that are already enabled, so a disabled server
     * stays disabled. It then copies the agent's port, multicast and socket settings into the
     * default transport plugin's data and writes that plugin's state into the server.
     */
    private void updateServer(OsType osType, Server server, boolean newServer) throws UnknownHostException {
        server.setHostname("localhost");
        server.setProduct(osType.toString());
        server.setVersion(OsUtils.getOsVersion());
        server.setBuildStore(OsUtils.getTmpDir());
        if (newServer || server.getServerEnabled()) {
            // For an existing enabled server, canAddNewNodes(false) checks the current count
            // without adding one, so the server stays enabled at exactly the licensed limit.
            server.setServerEnabled(canAddNewNodes(newServer));
        }
        IPluginService pluginService = PluginServiceFactory.createPluginService();
        IPluginTransport transport = (IPluginTransport) pluginService.getDefaultPluginByType(PluginType.transport);
        // The transport is initialised with this server before its plugin data is read and
        // changed.
        transport.init(server);
        PluginData data = transport.getPluginData();
        data.setFieldValue("port", agent.getPort());
        data.setFieldValue("bindPorts", agent.getBindPorts());
        data.setFieldValue("securePort", agent.getSslPort());
        data.setFieldValue("secureBindPorts", agent.getSslBindPorts());
        data.setFieldValue("multicastAddress", agent.getMulticastAddress());
        data.setFieldValue("multicastBindAddress", agent.getMulticastBindAddress());
        data.setFieldValue("multicastDefaultIp", agent.getMulticastDefaultIp());
        data.setFieldValue("multicastPort", agent.getMulticastPort());
        data.setFieldValue("socketImplementation", agent.getTransport());
        server.updateXmlfromPlugin(transport);
    }

    /**
     * With no AllowedNodes entry in the license result, any number of nodes is allowed. Otherwise
     * the active-node count, plus one for a server not yet stored, must not exceed the limit. For
     * example, with AllowedNodes 5 and 5 active nodes, a new server gives 6 and returns false,
     * while an existing one gives 5 and returns true. An unparseable limit becomes 0. Any
     * exception is logged and returns true.
     */
    protected boolean canAddNewNodes(boolean newServer) {
        try {
            Map<Object, Object> result = (Map) LicenseManager.getInstance().check(new Object[0]);
            Object allowedNodesObj = result.get("AllowedNodes");
            if (allowedNodesObj == null) {
                return true;
            } else {
                final int allowedNodes = NumberUtils.toInt(allowedNodesObj.toString());
                int activeNodes = serverRepository.countAllActiveNodes();
                if (newServer) {
                    activeNodes = activeNodes + 1;
                }
                return activeNodes <= allowedNodes;
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public void stop() {
        try {
            if (isRunning()) {
                // Skipped when the agent is not running, so a failed start is not followed by a
                // stop call.
                agent.stopAgent();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isRunning() {
        return agent.isRunning();
    }

    @Override
    public int getPhase() {
        return phase;
    }

    @Override
    public boolean isAutoStartup() {
        return agent.isEnabled();
    }

    @Override
    public void stop(Runnable callback) {
        // stop catches its own exceptions, so the callback always runs and the container is not
        // left waiting.
        stop();
        if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void destroy() {
        try {
            // Guarded by the running flag, so an agent stopped before shutdown does not get
            // destroyAgent and keeps setupDone set.
            if (isRunning()) {
                agent.destroyAgent();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (agent.isEnabled()) {
            if (StringUtils.isBlank(agent.getHost())) {
                throw new IllegalArgumentException("Host property is required!");
            }
            if (StringUtils.isBlank(agent.getPort())) {
                throw new IllegalArgumentException("Port property is required!");
            }
            if (!StringUtils.isNumeric(agent.getPort())) {
                throw new IllegalArgumentException("Port property has invalid format!");
            }
            if (StringUtils.isBlank(agent.getTransport())) {
                throw new IllegalArgumentException("Trasport protocol property is required!");
            }
            agent.setAuthServers(agent.getAuthServers());
        }
    }

}
