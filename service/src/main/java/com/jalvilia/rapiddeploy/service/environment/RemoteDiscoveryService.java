/*
 * Declares discovery of physical servers matched against one real host name. It can process every
 * stored server or a single given server, and it offers a connection test that reports failure
 * through four command exception types. Both discovery methods require a transaction. The test and
 * the config getter only join an existing one.
 */
package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface RemoteDiscoveryService extends RapidDeployService {

    GlobalConfig getGlobalConfig();

    /**
     * Each stored server is tried against the same host name.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void discoverByPhysicalEnvironment(String realHostname);

    /**
     * Runs outside any required transaction. Failures are raised as one of the four declared
     * command exceptions.
     */
    void testConnection(String realHostname, Server server) throws CommandInvocationException,
            CommandExecutionException, CommandTerminationException, CommandTimeoutException;

    /**
     * Processes only the server passed in, with no repository scan.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void discoverSinglePysicalServer(String realHostname, Server server);
}
