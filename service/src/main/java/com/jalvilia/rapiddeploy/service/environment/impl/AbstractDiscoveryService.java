/*
 * Updates stored servers and installations from what a remote discovery finds on a host.
 * Subclasses supply how to reach a host and how to turn its reply into a Server carrying host
 * names, version, product and environments. This class loops over servers, skips those without a
 * product, and asks getTargetServer for each discovered view. It then hands the result to
 * saveFoundServer, which merges version, product, the license-based enabled flag and installations
 * into the database. Repositories and config are looked up by bean name from AppContext when an
 * instance is built, so that context must exist before any subclass is created.
 */
package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.license.LicenseManager;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.deploy.commands.AbstractCommandList;
import com.jalvilia.rapiddeploy.service.environment.RemoteDiscoveryService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDiscoveryService extends AbstractCommandList implements
                                                                       RemoteDiscoveryService {
    /**
     * Static and protected, so subclasses and the static helpers below log under this class's
     * category.
     */
    protected static final Log log = LogFactory.getLog(AbstractDiscoveryService.class);
    /**
     * "\r\n" is tried first, so a Windows line break becomes one space instead of two.
     */
    private static final String LINE_FEED_REGEX = "\r\n|\r|\n";
    /**
     * Resolved by bean name from AppContext in field initializers rather than injected.
     */
    private final GlobalConfig globalConfig = (GlobalConfig) AppContext.get().getBean(
                                                                                       "globalConfig");
    /**
     * Protected and non-final, unlike the other lookups, so subclasses can read it directly.
     */
    protected ServerRepository serverRepository = (ServerRepository) AppContext.get().getBean(
                                                                                       "serverRepository");
    private final EnvironmentRepository environmentRepository = (EnvironmentRepository) AppContext
                                                                                                  .get()
                                                                                                  .getBean(
                                                                                                           "environmentRepository");

    protected File orchestrationFile;

    protected File log4jFile;

    protected abstract Object runCommand(String discoveryCmd, Server server)
            throws CommandInvocationException;

    protected abstract String createDiscoveryCommand(Server server)
            throws CommandInvocationException;

    /**
     * discoverSingleServer calls this once per server. Returning null makes saveFoundServer do
     * nothing for that server.
     */
    protected abstract Server getTargetServer(String hostname, Server server)
            throws CommandInvocationException;

    @PostConstruct
    private void init() {
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * Works on a server chosen by the caller, which may not come from findAllServers.
     */
    public void discoverSinglePysicalServer(String realHostname, Server server) {
        if (log.isDebugEnabled())
            log.info(" ---------------- STARTING DISCOVERY (PHYSICAL) for " + realHostname
                    + "---------------- ");
        init();

        discoverSingleServer(realHostname, server);
        if (log.isDebugEnabled())
            log.info(" ---------------- COMPLETED DISCOVERY (PHYSICAL) for " + realHostname
                    + "---------------- ");
    }

    public void discoverByPhysicalEnvironment(String realHostname) {
        if (log.isDebugEnabled())
            log.info(" ---------------- STARTING DISCOVERY (PHYSICAL) ---------------- ");
        init();
        // Only servers whose discovered host names contain realHostname are actually changed.
        List<Server> allServers = serverRepository.findAllServers();
        for (Server server : allServers) {
            discoverSingleServer(realHostname, server);
        }
        if (log.isDebugEnabled())
            log.info(" ---------------- COMPLETED DISCOVERY (PHYSICAL) ---------------- ");
    }

    private void discoverSingleServer(String realHostname, Server server) {
        if (log.isDebugEnabled())
            log.debug("Processing Server: " + server.getDisplayname());

        // Servers without a product are skipped before any remote call is made.
        if (server.getProduct() == null) {
            if (log.isDebugEnabled())
                log.debug("Product null Processing Server: " + server.getDisplayname());

            return;
        }

        try {
            saveFoundServer(realHostname,
                            server,
                            getTargetServer(realHostname, server),
                            serverRepository,
                            environmentRepository,
                            globalConfig);
        } catch (CommandInvocationException e1) {
            // The exception is logged and swallowed, so one failing server does not stop the loop
            // in discoverByPhysicalEnvironment.
            log.error("Error getting the target server.", e1);
        }
    }

    /**
     * Merges a discovered server into the stored one. It returns early when nothing was found, or
     * when the found host names lack realHostname. Server fields are saved only if a version was
     * found, but installations are processed either way. Each installation is matched by name
     * within the server and then inserted or saved. Every save failure is logged and the loop
     * continues. The method is static and takes repositories as arguments, so it needs no
     * instance.
     */
    public static void saveFoundServer(String realHostname, Server server, Server foundServer,
            ServerRepository serverRepository,
            EnvironmentRepository environmentRepository, GlobalConfig globalConfig) {
        if (foundServer == null)
            return;

        if (!foundServer.getHostnames().contains(realHostname))
            return;

        Log log = LogFactory.getLog(AbstractDiscoveryService.class);

        // A found server without a version leaves the stored server untouched but can still add
        // installations below.
        if (foundServer.getVersion() != null) {
            server.setVersion(formatVersion(foundServer.getVersion()));

            if (foundServer.getProduct() != null)
                server.setProduct(foundServer.getProduct());

            // The enabled flag is recomputed from the license node limit every time this server is
            // saved.
            server.setServerEnabled(canAddNewNodes(serverRepository, server));
            try {
                serverRepository.save(server);
            } catch (Exception e) {
                log.error("Error updating server: " + server.getDisplayname());
                log.error(e.getMessage(), e);
            }
        }

        if (foundServer.getEnvironments() == null) {
            return;
        }

        for (Environment foundEnvironment : foundServer.getEnvironments()) {
            if (log.isDebugEnabled())
                log.debug("Processing found installation: " + foundEnvironment.getName());
            // Strip the trailing "Network" part from the discovered installation name
            if (foundEnvironment.getName().contains("Network")) {
                // The name is cut at the last occurrence, and any text after it is dropped too.
                // "AppSrv01Network" becomes "AppSrv01", and "NetworkANetworkB" becomes "NetworkA".
                // A name whose only "Network" is at the start becomes empty.
                foundEnvironment.setName(foundEnvironment.getName().substring(0,
                                                                              foundEnvironment
                                                                                             .getName()
                                                                                             .lastIndexOf("Network")));
            }
            if (log.isDebugEnabled())
                log.debug("Processing found installation: " + foundEnvironment.getName());

            // Matches on the stripped name and the stored server's display name. A discovered name
            // with no stored match produces a new record.
            Environment environment = environmentRepository
                                                        .loadEnvironmentByDisplayNameAndServerName(foundEnvironment
                                                                                                                  .getName(),
                                                                                                   server
                                                                                                         .getDisplayname(),
                                                                                                   true);

            // New installations start enabled. Loaded ones keep their id and enabled flag.
            if (environment == null) {
                if (log.isDebugEnabled())
                    log.debug("Creating new installation: " + foundEnvironment.getName());

                environment = new Environment();
                environment.setName(foundEnvironment.getName());
                environment.setEnvironmentEnabled(true);
            }

            // A null version is stored as an empty string. Multi-line versions are flattened to
            // one line.
            environment.setVersion(formatVersion(foundEnvironment.getVersion()));
            // A blank discovered path falls back to the global snapshot directory.
            if (StringUtils.isNotBlank(foundEnvironment.getSnapshotsPath())) {
                environment.setSnapshotsPath(foundEnvironment.getSnapshotsPath());
            } else {
                environment.setSnapshotsPath(globalConfig.getSnapshotDirectory());
            }
            // The hostname is set to the stored server's display name, not to realHostname.
            environment.setHostname(server.getDisplayname());
            environment.setServer(server);

            // A null id means the environment was created just above, so it is inserted; otherwise
            // the loaded record is saved.
            if (environment.getId() == null) {
                try {
                    environmentRepository.insert(environment);
                } catch (Exception e) {
                    log.error("\t\tError creating installation: " + foundEnvironment.getName());
                    log.error(e.getMessage(), e);
                }
            } else {
                try {
                    if (log.isDebugEnabled())
                        log.debug("Updating installation:: " + foundEnvironment.getName());

                    environmentRepository.save(environment);
                } catch (Exception e) {
                    log.error("\t\tError updating installation: " + foundEnvironment.getName());
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns "" for null. Otherwise each line break becomes a single space, so "8.5.5\r\nND"
     * becomes "8.5.5 ND".
     */
    private static String formatVersion(String foundVersion) {
        String version = "";
        if (foundVersion != null) {
            return foundVersion.replaceAll(LINE_FEED_REGEX, " ");
        }
        return version;
    }

    /**
     * Returns true when the license result has no AllowedNodes entry, or when any exception
     * occurs, which is logged as a warning. Otherwise it tests whether host names plus active
     * nodes stay within the limit. With a limit of 10 and 7 active nodes, 3 host names give 10 <=
     * 10 (true) and 4 give false. An unparsable limit becomes 0 through NumberUtils.toInt.
     */
    private static boolean canAddNewNodes(
            ServerRepository serverRepository, Server newServer) {
        try {
            Map<?, ?> result = (Map<?, ?>) LicenseManager.getInstance().check();
            Object allowedNodesObj = result.get("AllowedNodes");
            if (allowedNodesObj == null) {
                // unlimited nodes
                return true;
            } else {
                int allowedNodes = NumberUtils.toInt(allowedNodesObj
                                                                   .toString());
                int activeNodes = serverRepository.countAllActiveNodes();
                return ((newServer.getHostnames().size() + activeNodes) <= allowedNodes);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }

        return true;
    }
}
