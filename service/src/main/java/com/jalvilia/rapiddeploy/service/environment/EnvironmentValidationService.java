/*
 * Declares lookups that turn project, server, installation and application names into loaded
 * domain objects. The implementation throws RapidDeployException when one is missing. Calls join
 * an existing transaction but never start one, and exceptions do not mark it for rollback.
 */
package com.jalvilia.rapiddeploy.service.environment;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EnvironmentValidationService extends RapidDeployService {

    /**
     * When checkIsEnabled is true, a disabled project is rejected. When it is false, a disabled
     * project is returned.
     */
    Project validateProject(String projectName, boolean checkIsEnabled);

    Server validateServer(String serverName, boolean checkIsEnabled);

    /**
     * An installation is only identified by its name together with its server's name.
     */
    Environment validateEnvironment(String environmentName, String serverName, boolean checkIsEnabled);

    /**
     * Searches only the deployment components already attached to the given environment.
     */
    DeploymentComponent validateApplication(String applicationName, Environment environment);
}
