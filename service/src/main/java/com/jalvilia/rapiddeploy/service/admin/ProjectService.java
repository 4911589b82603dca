package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlProject;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * API to Access {@link Project} data
 * 
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface ProjectService extends RapidDeployService, LazyModelService<Project> {
    // As an interface field this is implicitly public static final; implementers and callers share
    // this one file name.
    public static final String PROJECT_XML = "project.xml";
    /**
     * Create a project with no custom template 
     * @param newProject The project object being created
     * @param importLegacyEnvs Identifies whether legacy environments are also imported.
     * @return The resulting Messages from the create
     * @throws RapidDeployException
     */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> createProject(Project newProject, boolean importLegacyEnvs) throws RapidDeployException;

	/**
	 * Create a project with a custom template
	 * @param newProject The project object being created
	 * @param importLegacyEnvs Identifies whether legacy environments are also imported.
	 * @param pluginTemplate The plugin template to update and copy
	 * @return The resulting Messages from the create
	 * @throws RapidDeployException
	 */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createProject(Project newProject, boolean importLegacyEnvs, IPluginTemplate pluginTemplate) throws RapidDeployException;

    /**
     * Create a project with a specific SCM URL
     * @param newProject The project being saved
     * @param commitOnSave If true, a commit is executed on the SCM
     * @param scmUrl The SCM URL
     * @param scmUsername The username for the SCM URL
     * @param scmPassword The password for the SCM URL
     * @param pluginTemplate The custom pluginTemplate
     * @return The resulting Messages from the create
     * @throws RapidDeployException
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> createProject(Project newProject, boolean commitOnSave,  String scmUrl, String scmUsername, String scmPassword, IPluginTemplate pluginTemplate) throws RapidDeployException;

    /**
     * Copy an existing project
     * @param originalProject The original project (existing in the DB)
     * @param importLegacyEnvs The 'Import Legacy Environments' checkbox
     * @param newProject The new project object (non-existing in the DB)
     * @return The resulting Messages from the copy
     * @throws RapidDeployException
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> copyProject(Project originalProject, boolean importLegacyEnvs, Project newProject) throws RapidDeployException;

    /**
     * Update {@link Project} configuration
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> updateProject(Project project, boolean hasRequestApproval, String projectName) throws RapidDeployException;

    /**
     * Delete an existing {@link Project} and all associated {@link Environment}
     * @param name
     */
    @Transactional(propagation = Propagation.REQUIRED)
	List<Message> deleteProject(String name);

	/**
	 * Delete an existing {@link Project} and all associated {@link Environment}
	 * @param project
	 */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> deleteProject(Project project);

	/**
	 * Import an environment from a legacy EnvironmentConfig (list.txt, env.txt)
	 * @param project
	 * @throws RapidDeployException 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> importEnvironmentConfiguration(Project project) throws RapidDeployException;
	// Name-based form of importEnvironmentConfiguration(Project) above, with the same REQUIRED
	// rollback rules.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> importEnvironmentConfiguration(String name) throws RapidDeployException;

	/**
	 * Clones {@link Environment} over to another existing Project
	 *
	 * @param projectNameFrom
	 * @param envFromName
	 * @param serverFromName
	 * @param toEnvName
	 * @param envToServerName
	 * @param selectedEnv
	 * @param targetServerName
	 * @param targetServerTypeName
	 * @param overrideProps
     * @return List
     * @throws Exception
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> cloneProjectEnvironment(String projectNameFrom, String envFromName, String serverFromName, String toEnvName, String envToServerName, String selectedEnv,
										  String targetServerName, String targetServerTypeName, List<EnvironmentProperty> overrideProps) throws Exception;

	/**
	 * Create a New Deployment {@link Environment} AS PART OF A SPECIFIC PROJECT ONLY.
	 * THIS WILL ALLOW YOU TO CREATE AN ENVIRONMENT OBJECT AND SAVE IT TO AN EXISTING PROJECT
	 * Meaning, that if you're to remove this Environment from this project AFTER IS HAS BEEN CREATED/ASSOCIATED
	 * It will thenceforth NOT be available for other projects.
	 *
	 * @param projectName
	 * @param select
	 * @param selectedEnv
	 * @param serverName
	 * @param overrideProps
	 * @return List
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> createProjectEnvironment(String projectName, String select, String selectedEnv,
									String serverName, List<EnvironmentProperty> overrideProps) throws RapidDeployException;

    /**
     * Remove a Deployment {@link Environment} from a specific project.
     *
     * @param projectName
     * @param environmentName
     * @param selectedEnvironment
     * @param serverName
     * @return List
     */
    @Transactional(propagation = Propagation.REQUIRED)
	List<Message> deleteProjectEnvironment(String projectName, String environmentName, String selectedEnvironment,
										   String serverName) throws RapidDeployException;

	/**
	 * List all local environment names ONLY for a specific Project
	 *
	 * @param name
	 * @return List
     */
    List<Message> listProjectEnvironments(String name);

	/**
	 * Load Project Details
	 */
	Project loadProjectByName(String name, boolean loadOject, boolean loadExtraProps, boolean loadEnvs);

	/**
	 * Load all projects
	 * 
	 * @return Collection
	 */
	Collection<Project> findAll(boolean cache);
    
    /**
     * Find all projects count
     */
    Long countAllProjects();

	/**
	 * A project can be assigned to a project group only via the ProjectService API to ensure that the appropriate
	 * ProjectPermission is also added
	 * 
	 * @param name
	 * @param currentGroup
	 */
	List<Message> addProjectToProjectGroup(String name, String currentGroup);

	/**
	 * A project can be assigned to a project group only via the ProjectService API to ensure that the appropriate
	 * ProjectPermission is also added
	 * 
	 * @param name
	 * @param projectGroupNames
	 */
	List<Message> updateProjectGroups(String name, List<String> projectGroupNames);

    // Checks whether a manual SCM update is allowed before updateFromScm is called. It takes the
    // IPluginScm explicitly, while updateFromScm takes only the project. updateFromScm has no
    // REQUIRED annotation, so it runs under SUPPORTS: it gets no transaction of its own, and its
    // exceptions do not roll back a caller's transaction.
    boolean canManuallyUpdateFromScm(Project project, IPluginScm plugin);

    /**
     * Just send the post request to the plugin as they are pushing to rapid-deploy
     *
     * @param project
     */
	List<Message> updateFromScm(Project project) throws RapidDeployException;

    // Check paired with commitToScm below; the plugin is passed here but not to the action.
    boolean canManuallyCommitToScm(Project project, IPluginScm plugin);
    // Runs under SUPPORTS, so any database changes it makes are not rolled back when it throws.
    List<Message> commitToScm(Project project) throws RapidDeployException;

    // Check paired with resynchronise below.
    boolean canManuallyResynchronise(Project project, IPluginScm plugin);
    // Runs under SUPPORTS like the other SCM actions, with no transaction of its own.
    List<Message> resynchronise(Project project) throws RapidDeployException;

    // Parses the given file, which need not be the project's own.
    Orchestration readOrchestrationFile(File file) throws RapidDeployException;
    // Save and reload take only the project, so the file location comes from the project rather
    // than from the caller.
    void saveOrchestrationFile(Project project) throws RapidDeployException;
    // Counterpart of saveOrchestrationFile.
    void reloadOrchestrationFile(Project project) throws RapidDeployException;

    // Parses the given file, like readOrchestrationFile.
    Classpath readClasspathFile(File file) throws RapidDeployException;
    // The project-scoped resource list; ResourceService.getResourceList() takes no project.
    ResourceList getResourceList(Project project)  throws RapidDeployException;

    // Returns a Collection; the ordering key is decided by the implementation.
    Collection<Project> sortProjects(Collection<Project> projects);
    // Pairs with readProjectLogLevel below. It takes a Permission, so the caller supplies the
    // permission under which the change is made.
    List<Message> updateProjectLogLevel(Project project, String logLevel, Permission permission) throws RapidDeployException;
    // Returns the level as a string, the same form updateProjectLogLevel accepts.
    String readProjectLogLevel(Project project) throws RapidDeployException;

    /**
     * This API can take any existing classpath and regenerate the jar list (basically manually only ... )
     * When a project is updated and debug mode is enabled and jars are added, the classpath will automatically be updated and reloaded
     * @param project The project that's being manipulated ...
     */
    List<Message> updateClasspathFile(Project project) throws RapidDeployException;

    /**
     * This API can take any existing Resource and regenerate it, specifically geared towards the resource.properties format.
     * Accepts the project alone as it asserts if all projects have been configured properly.
     * This will require processing via the IParserProcessor
     * @param project The project
     */
    List<Message> updateResourceFile(Project project) throws RapidDeployException;

    /**
     * Kick off a 'start' operation in the SCM (for ex: Git => Create feature branch if not exists)
     * @param projectName The name of the project
     * @return The messages from the operation.
     */
    List<Message> startCmOperation(String projectName) throws Exception;

    /**
     * Kick off a 'complete' operation in the SCM (for ex: Git => Merge feature into target branch IF AUTOMERGE is checked)
     * @param projectName
     * @return The messages from the operation.
     */
    List<Message> completeCmOperation(String projectName) throws Exception;

    /**
     * Return all project names available in the DB.
     */
    List<String> findAllProjectNames();

    /**
     * Find {@link Project} objects in a {@link ProjectGroup}
     */
    List<Project> findProjectsByProjectGroup(ProjectGroup group);

    /**
     * Export project to another filesystem, with optional environment sites (none, one, all)
     * @param projectName
     */
    InputStream exportProject(String projectName) throws RapidDeployException;
    // Overload taking a loaded project and the environments to include; the one-argument form
    // takes only a project name.
    InputStream exportProject(Project project, List<String> environmentNames) throws RapidDeployException;

    /**
     * Use the {@link IPluginProjectMigration} migration plugin to export to a file.
     * @param project
     * @param environmentNames
     * @param file
     * @throws RapidDeployException
     */
    void exportProject(Project project, List<String> environmentNames, File file) throws RapidDeployException;
    // Writes to the given file, unlike exportProject(Project, List), which returns a stream.
    void backupProject(Project project, File file) throws RapidDeployException;

    /**
     * Imports the project as XML (only), based on the input stream.  Can also handle importing other resources from the zip file, if desired via the {@link IPluginProjectMigration}.
     * @param inputStream
     * @param projectName
     * @param plugin
     * @throws RapidDeployException
     */
    Project extractExportedProject(InputStream inputStream, String projectName, IPluginProjectMigration plugin) throws RapidDeployException;
    // Stream-only form; the three-argument overload lets the caller name the project and supply
    // the migration plugin.
    Project extractExportedProject(InputStream inputStream) throws RapidDeployException;

    /**
     * Imports a project, based on a zip/tar.gz file provides either directly or indirectly
     * @param file
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> importProject(File file) throws RapidDeployException;

    /**
     * Import a project from an input stream
     * @param project
     * @param inputStream
     * @throws RapidDeployException
     */
    @Transactional(propagation = Propagation.REQUIRED)
    List<Message> importProject(Project project, InputStream inputStream) throws RapidDeployException;

    /**
     * Import a project from its XML form
     * @param xmlProject
     * @param inputStream
     * @param rapidDeployLog
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void importProject(XmlProject xmlProject, InputStream inputStream, RapidDeployLog rapidDeployLog) throws RapidDeployException;

    /**
     * This is used for importing through the File Upload screen (UI VERSION).
     * The intent of this method is to remove any users from the original content that are not valid users in the RD instance
     * @param project
     * @param inputStream
     * @param rapidDeployLog
     * @throws RapidDeployException
     */
    @Transactional(propagation = Propagation.REQUIRED)
    void importProject(Project project, InputStream inputStream, RapidDeployLog rapidDeployLog) throws RapidDeployException;

    // Same bundle as getProjectBundleAsXML, but as an object; environmentNames limits which
    // environments are included.
    XmlProject getProjectBundle(Project project, List<String> environmentNames);

    // String form of getProjectBundle, for callers that need the serialized XML.
    String getProjectBundleAsXML(Project project, List<String> environmentNames);

    // Builds the tree for the named view from the given job requests, narrowed by the filter.
    ViewNode buildProjectsTreeView(String viewName, Collection<JobRequest> jobRequests, ViewFilter filter);

	/**
	 * List one of the {@link DeploymentComponent} objects as they're return from the plugin that runs it.
	 * @param project The project name that this belongs to.
	 * @param environment The environment display name of the environment that this belongs to.
	 * @param server The server display name of the server that this belongs to.
	 * @param target The relative path to the myfile.ext object we want to see more of.
	 */
	DeploymentComponent loadDeploymentComponent(String project, String environment, String server, String target);

	/**
	 * Just take the existing Project object and just flip the flag.
	 *
	 * @param id The item we want to operate on
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> enableDisableProject(String id);

	// Keyed by project name and environment display name rather than by loaded objects.
	List<EnvironmentProperty> loadLateProperties(String projectName, String displayName);
}
