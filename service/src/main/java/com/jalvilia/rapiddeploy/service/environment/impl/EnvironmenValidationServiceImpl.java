/*
 * Turns names into loaded domain objects and converts Spring's EmptyResultDataAccessException into
 * RapidDeployException with readable messages. Project validation also fills the project from its
 * files: orchestration, classpath, resource list and dictionary. Environment validation attaches
 * the environment type visible to the current user. Application validation finds the matching
 * deployment component and links it, its environment and its server into one parent chain with
 * selectable node names.
 */
package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

@Named("environmentValidationService")
public class EnvironmenValidationServiceImpl extends AbstractService implements
                                                                    EnvironmentValidationService {
    private static final Log log = LogFactory.getLog(EnvironmenValidationServiceImpl.class);

    @Inject
    protected ServerRepository serverRepository;

    @Inject
    protected EnvironmentRepository environmentRepository;

    @Inject
    protected ProjectRepository projectRepository;

    @Inject
    protected ProjectService projectService;

    /**
     * Used only to resolve an environment's type for the current user's security context.
     */
    @Inject
    private SecurityRepository securityRepository;

    /**
     * Only a missing project is converted to a RapidDeployException by the outer catch. The
     * disabled-project exception and errors from reading the classpath, resource list or
     * dictionary are not caught here and reach the caller.
     */
    @Override
    public Project validateProject(String projectName, boolean checkIsEnabled) {
        Project project = null;
        try {
            project = projectRepository.loadProjectByName(projectName);

            // The enabled check runs before any project file is read, so a rejected project costs
            // no file access.
            if (!project.isEnabled() && checkIsEnabled) {
                throw new RapidDeployException("Project named [" + projectName + "] is disabled.");
            }

            try {
                project.setOrchestration(projectService
                                                       .readOrchestrationFile(new File(
                                                                                       ProjectFilesHelper
                                                                                                         .getOrchestrationFilePath(project))));
            } catch (Exception e) {
                // A missing or unreadable orchestration file is tolerated. The project is returned
                // without it.
                log.error("Failed to load orchestration file for project named [" +
                                  project.getName() + "].", e);
            }

            project.setClasspath(projectService.readClasspathFile(new File(
                                                                           ProjectFilesHelper
                                                                                             .getClasspathFilePath(project))));
            projectService.getResourceList(project);
            ProjectFilesHelper.getDictionary(project);
        } catch (EmptyResultDataAccessException e) {
            throw new RapidDeployException("Project named [" + projectName + "] does not exist.");
        }

        return project;
    }

    /**
     * checkIsEnabled is passed to the repository. Here it only chooses which error message is
     * thrown.
     */
    @Override
    public Server validateServer(String serverName, boolean checkIsEnabled) {
        try {
            return serverRepository.findByName(serverName, checkIsEnabled);
        } catch (EmptyResultDataAccessException e) {
            if (checkIsEnabled) {
                throw new RapidDeployException("Server named [" + serverName +
                        "] does not exist or is not enabled for this user.");
            } else {
                throw new RapidDeployException("Server named [" + serverName + "] does not exist.");
            }
        }
    }

    /**
     * A failed environment-type lookup is logged, and the environment is returned without its
     * type. Only a missing environment becomes an exception.
     */
    @Override
    public Environment validateEnvironment(String environmentName,
            String serverName, boolean checkIsEnabled) {
        try {
            Environment environment = environmentRepository
                                                                         .findEnvironmentByNameAndServerName(environmentName,
                                                                                                           serverName,
                                                                                                           checkIsEnabled);
            try {
                environment.setEnvType(securityRepository
                                                         .loadEnvType(getCurrentUserSecurity(),
                                                                      environment
                                                                                 .getEnvTypeName()));
            } catch (EmptyResultDataAccessException e) {
                log.error(e.getMessage(), e);
            }

            return environment;
        } catch (EmptyResultDataAccessException e) {
            if (checkIsEnabled) {
                // The installation is named as server.environment, so server "srv1" and
                // installation "prod" appear as [srv1.prod].
                throw new RapidDeployException("Installation named [" + serverName + "." +
                        environmentName +
                        "] does not exist or is not enabled for this user.");
            } else {
                throw new RapidDeployException("Installation named [" + serverName + "." +
                        environmentName +
                        "] does not exist.");
            }
        }
    }

    /**
     * Returns the first component whose deployable component name exactly equals applicationName.
     * Before returning, it sets selectable node names and parents from component to environment to
     * server, changing the passed environment and its server. A null or empty component
     * collection, or no match, ends in RapidDeployException.
     */
    @Override
    public DeploymentComponent validateApplication(String applicationName,
            Environment environment) {

        if (CollectionUtils.isNotEmpty(environment.getDeploymentComponents())) {
            for (DeploymentComponent dc : environment.getDeploymentComponents()) {
                if (dc.getDeployableComponent().getName().equals(applicationName)) {
                    dc.setSelectableNodeName(applicationName);
                    dc.setParent(environment);
                    environment.setSelectableNodeName(environment.getName());
                    environment.setParent(environment.getServer());
                    environment.getServer().setSelectableNodeName(
                                                                  environment.getServer()
                                                                             .getDisplayname());

                    return dc;
                }
            }
        }

        throw new RapidDeployException("Configuration named [" + applicationName +
                "] does not exist in this Installation [" + environment.getName() + "].");
    }
}
