/*
 * Discovers servers, installations (environments) and component deployments from the target
 * strings kept in a project's data dictionary, and creates whichever of these records are missing.
 * discoverByConfiguration walks every stored project, while discoverByProject first refreshes one
 * project's local SCM copy; both pass each target to discoverSingleTarget. Every dictionary read
 * or write goes through loadDictionary or saveDictionary, which wrap the file access in the
 * project's SCM handler start, checkout or checkin, and complete calls. Results and problems are
 * added as Message objects to a caller's list, and configuration-wide discovery only logs them.
 */
package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeployableComponentRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.environment.ProjectEnvironmentDiscoveryService;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 *
 * Discover and refresh targets from Project configuration
 */
@Named("projectEnvironmentDiscoveryService")
public class ProjectEnvironmentDiscoveryServiceImpl extends AbstractService implements ProjectEnvironmentDiscoveryService {

    private static final Log log = LogFactory.getLog(ProjectEnvironmentDiscoveryServiceImpl.class);
    /**
     * Used as the comment text for every SCM operation this class performs.
     */
    private static final String DEFAULT_CM_COMMENT = "RapidDeploy";

    @Inject
    private GlobalConfig globalConfigurationService;
    @Inject
    private ProjectRepository projectRepository;
    @Inject
    protected ServerRepository serverRepository;
    @Inject
    private EnvironmentRepository environmentRepository;
    @Inject
    private DeployableComponentRepository deployableComponentRepository;
    @Inject
    private DeploymentComponentRepository deploymentComponentRepository;

    /**
     * Built directly rather than injected; it is only used to pick the default transport plugin
     * for newly created servers.
     */
    private final IPluginService pluginService = PluginServiceFactory.createPluginService();

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfigurationService;
    }

    @Override
    public void discoverByConfiguration() {
        // The start banner is logged at info level, but only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.info(" ---------------- STARTING DISCOVERY (CONFIGURATION) ---------------- ");
        }
        List<Project> allProjects = projectRepository.findAll();
        List<Message> msgs = new ArrayList<>();
        for (Project project : allProjects) {
            if (log.isDebugEnabled()) {
                log.debug("Processing Project: " + project.getName());
            }
            // loadDictionary may rewrite and check in the dictionary while pruning project names;
            // its RapidDeployException is not caught here, so one failing project ends the whole
            // run.
            DataDictionary dictionary = loadDictionary(project);
            if (!dictionary.hasTargets()) {
                continue;
            }
            for (String target : dictionary.getTargets()) {
                // A failure on one target is only logged, and discovery moves on to the next
                // target; the collected messages are never returned.
                try {
                    discoverSingleTarget(target, project, msgs);
                } catch (Exception e) {
                    log.error("Discovery failed for: " + target);
                    log.error(e.getMessage(), e);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.info(" ---------------- COMPLETED DISCOVERY (CONFIGURATION) ---------------- ");
        }
    }

    @Override
    public List<Message> discoverByProject(Project project, boolean throwErrors) throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("Processing Project: " + project.getName());
        }
        List<Message> msgs = new ArrayList<>();
        // update local copy of project
        try {
            // Refreshes the project's working copy before the dictionary is read; the first
            // argument is passed as null.
            CmHandlerFactory.getCmType(project)
                    .updateLocalCopy(null, DEFAULT_CM_COMMENT);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // When throwErrors is false, discovery continues against whatever local copy already
            // exists.
            if (throwErrors) {
                throw e;
            }
        }
        DataDictionary dictionary = loadDictionary(project);
        if (!dictionary.hasTargets()) {
            msgs.add(new Message(Severity.WARNING,
                    "Import project configuration",
                    "No targets found for project [" + project.getName() + "]."));
        } else {
            for (String target : dictionary.getTargets()) {
                // Unlike discoverByConfiguration, an exception here propagates and skips the
                // remaining targets.
                discoverSingleTarget(target, project, msgs);
            }
        }
        return msgs;
    }

    @Override
    public void discoverSingleTarget(String target, Project project, List<Message> msgs) {
        if (msgs == null) {
            // With a null list, messages are collected into a local list that the caller never
            // sees.
            msgs = new ArrayList<>();
        }
        // The first part names the server, the second the installation, and an optional third the
        // deployable component; for parts [web01, prod, app], server web01 gets installation prod
        // with component app.
        List<String> lines = NodeFileReader.parseNodes(target);
        // The dictionary is loaded again here, so the addTarget and save at the end work on this
        // fresh copy and not on the caller's.
        DataDictionary dictionary = loadDictionary(project);
        if (lines.size() >= 2) {
            String serverName = lines.get(0);
            String environmentName = lines.get(1);
            if (log.isDebugEnabled()) {
                log.debug("Processing configuration: Server: " + serverName + " , Installation: " + environmentName);
            }
            Server server = serverRepository.findById(serverName, true);
            Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, true);
            try {
                if (server == null) {
                    // create new server
                    server = new Server();
                    server.setDisplayname(serverName);
                    server.setHostname(serverName);
                    // Whether the new server is enabled is left to canAddNewNodes, which is
                    // decided before the server is stored.
                    server.setServerEnabled(canAddNewNodes(server));
                    // The OsUtils checks run in this order and the first true one sets the
                    // product; if none matches, the product is OTHER.
                    if (OsUtils.isWindows()) {
                        server.setProduct(OsType.WINDOWS.toString());
                    } else if (OsUtils.isUnix()) {
                        server.setProduct(OsType.UNIX.toString());
                    } else if (OsUtils.isLinux()) {
                        server.setProduct(OsType.LINUX.toString());
                    } else if (OsUtils.isAix()) {
                        server.setProduct(OsType.AIX.toString());
                    } else if (OsUtils.isHP()) {
                        server.setProduct(OsType.HPUX.toString());
                    } else if (OsUtils.isSolaris()) {
                        server.setProduct(OsType.SOLARIS.toString());
                    } else if (OsUtils.isMac()) {
                        server.setProduct(OsType.MAC.toString());
                    } else {
                        server.setProduct(OsType.OTHER.toString());
                    }
                    server.setBuildStore(globalConfigurationService.getBuildStoreDirectory());
                    // When a default transport plugin exists, it is initialised for this server
                    // and its settings are copied into the server's XML; otherwise the server is
                    // stored without them.
                    IPluginFunction plugin = pluginService.getDefaultPluginByType(PluginType.transport);
                    if (plugin != null) {
                        plugin.init(server);
                        server.updateXmlfromPlugin(plugin);
                    }
                    serverRepository.insert(server);
                    msgs.add(new Message(Severity.INFO, "Discover Target", "Successfully created a new Server [" + serverName + "]."));
                }

                // A new installation takes the project owner's username as owner, the server name
                // as hostname and the global snapshot directory as its snapshots path.
                if (environment == null) {
                    environment = new Environment();
                    environment.setHostname(serverName);
                    environment.setName(environmentName);
                    environment.setServer(server);
                    environment.setEnvironmentEnabled(true);
                    environment.setOwner(project.getOwner().getUsername());
                    environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
                    environmentRepository.insert(environment);
                    msgs.add(new Message(Severity.INFO, "Discover Target", "Successfully created a new Installation ["
                            + serverName + "." + environmentName + "]."));
                }

            } catch (Exception e) {
                // A failure while creating the server or installation ends processing for this
                // target, so no components are linked and the target is not recorded in the
                // dictionary; a server inserted before the failure stays stored.
                msgs.add(new Message(Severity.WARNING,
                        "Import project configuration error:  ",
                        "Could not create Server/Installation."));
                // The root cause is reported only when the exception wraps another one.
                if (e.getCause() != null) {
                    msgs.add(new Message(Severity.WARNING,
                            "Cause:  ", ExceptionUtils.getRootCauseMessage(e)));
                }
                log.error(e.getMessage(), e);
                return;
            }

            // Component linking happens only when the target has a third part, and it is repeated
            // for each project listed in the dictionary.
            if (lines.size() >= 3) {
                if (log.isDebugEnabled()) {
                    log.debug("Processing configuration for DeployableComponents/DeploymentComponents/ComponentInstances");
                }
                String deployableComponentName = lines.get(2);
                Iterator<String> iterator = dictionary.getProjects().iterator();
                while (iterator.hasNext()) {
                    String dictionaryProjectName = iterator.next();
                    try {
                        // The current project object is reused when the names match
                        // case-sensitively; any other listed project is loaded from the repository
                        // by name.
                        Project dictionaryProject
                                = Strings.CS.equals(project.getName(), dictionaryProjectName)
                                ? project : projectRepository.loadProjectByName(dictionaryProjectName);
                        DeployableComponent deployableComponent
                                = deployableComponentRepository.loadDeployableComponentByName(deployableComponentName, false);
                        if (deployableComponent == null) {
                            // new deployable component, new deployment
                            deployableComponent = new DeployableComponent(deployableComponentName);
                            DeploymentComponent deploymentComponent = new DeploymentComponent();
                            deploymentComponent.setProject(dictionaryProject);
                            deploymentComponent.setEnvironment(environment);
                            // The new deployable component is inserted before the deployment
                            // component that refers to it, so the link points at a stored record.
                            deployableComponentRepository.insert(deployableComponent);
                            deploymentComponent.setDeployableComponent(deployableComponent);
                            deploymentComponentRepository.insert(deploymentComponent);
                        } else {
                            // check existing deployments
                            DeploymentComponent deploymentComponent
                                    = deploymentComponentRepository.
                                            loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(
                                                    deployableComponent.getId(),
                                                    dictionaryProject.getName(),
                                                    environment.getId());
                            // A link is looked up by component id, project name and environment id
                            // and is created only when none exists, so rediscovering the same
                            // target adds no duplicates.
                            if (deploymentComponent == null) {
                                deploymentComponent = new DeploymentComponent();
                                deploymentComponent.setProject(dictionaryProject);
                                deploymentComponent.setEnvironment(environment);
                                deploymentComponent.setDeployableComponent(deployableComponent);
                                deploymentComponentRepository.insert(deploymentComponent);
                            }
                        }
                    } catch (EmptyResultDataAccessException e) {
                        log.error(e.getMessage(), e);
                        // A project name that no longer resolves is removed from this dictionary's
                        // list, and saveDictionary below persists that removal; other exceptions
                        // propagate to the caller.
                        iterator.remove();
                    }
                }
            }
            // Reached after every successful pass, even when nothing new was created, so the
            // dictionary is always written and checked in again.
            dictionary.addTarget(target);
            saveDictionary(project, dictionary);
            msgs.add(new Message(Severity.INFO, "Processed Target: ", target));
        } else {
            // A target with fewer than two parts only produces a log warning and adds no message.
            log.warn("Incorrect target name format for: " + target);
        }
    }

    /**
     * Writes the dictionary between startCmOperation and checkin, then completes the operation;
     * any failure is rethrown as a RapidDeployException.
     */
    private DataDictionary saveDictionary(Project project, DataDictionary dictionary) {
        try {
            IPluginScm handler = CmHandlerFactory.getCmType(project);
            File dictFile = ProjectFilesHelper.getDictionaryFile(project);
            handler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
            dictionary.writeFile();
            handler.checkin(dictFile, DEFAULT_CM_COMMENT);
            handler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
            return dictionary;
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Checks out the dictionary file before reading it, attaches the loaded dictionary to the
     * project, and makes the project list hold only projects that share this same dictionary file.
     */
    private DataDictionary loadDictionary(Project project) {
        try {
            IPluginScm handler = CmHandlerFactory.getCmType(project);
            File dictFile = ProjectFilesHelper.getDictionaryFile(project);
            handler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
            handler.checkout(dictFile, DEFAULT_CM_COMMENT);
            DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
            project.setDataDictionary(dictionary);
            boolean updated = false;
            // The project's own name is always present after loading; adding it marks the
            // dictionary as changed.
            if (dictionary.hasNotProject(project.getName())) {
                dictionary.addProject(project.getName());
                updated = true;
            }
            Iterator<String> iterator = dictionary.getProjects().iterator();
            while (iterator.hasNext()) {
                String projectName = iterator.next();
                if (!Strings.CS.equals(projectName, project.getName())) {
                    // check whether dictionary file is the same
                    try {
                        Project otherProject = projectRepository.loadProjectByName(projectName);
                        File otherDictFile = ProjectFilesHelper.getDictionaryFile(otherProject);
                        // Another project stays in the list only if its dictionary file is the
                        // same file as this one; otherwise its name is removed.
                        if (!dictFile.equals(otherDictFile)) {
                            iterator.remove();
                            updated = true;
                        }
                    } catch (EmptyResultDataAccessException e) {
                        // A listed project that no longer exists is removed as well.
                        iterator.remove();
                        updated = true;
                    }
                }
            }
            // The file is written and checked in only when names were added or removed;
            // completeCmOperation runs either way once loading succeeds.
            if (updated) {
                dictionary.writeFile();
                handler.checkin(dictFile, DEFAULT_CM_COMMENT);
            }
            handler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
            return dictionary;
        } catch (Exception e) {
            // Any failure, including SCM errors, is wrapped in a RapidDeployException, which
            // callers outside a try block let propagate.
            throw new RapidDeployException(e.getMessage(), e);
        }
    }
}
