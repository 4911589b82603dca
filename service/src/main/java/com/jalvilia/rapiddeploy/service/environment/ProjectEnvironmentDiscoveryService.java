/*
 * Declares discovery runs that start from the global configuration, from a whole project, or from
 * one named target. Results are reported as Message lists. Every discovery method requires a
 * transaction. getGlobalConfig keeps the interface-wide SUPPORTS setting, with no rollback on
 * exceptions.
 */
package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface ProjectEnvironmentDiscoveryService extends RapidDeployService {

    @Transactional(propagation = Propagation.REQUIRED)
    void discoverByConfiguration();

    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> discoverByProject(Project project, boolean dryRun) throws Exception;

    /**
     * Returns nothing. The caller supplies the msgs list that receives the outcome for this
     * target.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void discoverSingleTarget(String target, Project project, List<Message> msgs);

    GlobalConfig getGlobalConfig();

}
