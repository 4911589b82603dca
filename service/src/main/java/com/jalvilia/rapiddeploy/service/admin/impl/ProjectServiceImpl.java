package com.jalvilia.rapiddeploy.service.admin.impl;

import static org.apache.commons.lang3.Strings.CS;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironment;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlProject;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.event.EventRecord.Status;
import com.jalvilia.rapiddeploy.domain.event.EventRecord.Type;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.security.xml.ProjectGroup;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvCondition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvFailureBranch;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTarget;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.domain.xml.deploy.PackageInfoList;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.domain.xml.resource.ServerResourceScope;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeployableComponentRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.environment.ProjectEnvironmentDiscoveryService;
import com.jalvilia.rapiddeploy.service.job.JobLateConfigHelper;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.migration.project.ProjectMigrationHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.service.validation.TargetService;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.DeleteOnCloseFileInputStream;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;
import com.jalvilia.rapiddeploy.utilities.xml.XmlFormatter;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Registered as the named bean "projectService". getEntityRepository hands projectRepository to
 * AbstractLazyModelService. checkCurrentUserAuthorization, isCurrentUserAuthorized,
 * loadCurrentUser, auditEvent and getEnvTypeName are used below but are not declared in this
 * class.
 */
@Named("projectService")
public class ProjectServiceImpl extends AbstractLazyModelService<Project> implements ProjectService {
	private static final Log log = LogFactory.getLog(ProjectServiceImpl.class);
	/**
	 * Read once when the class loads. Only createDefaultMigrationProject uses it, as the
	 * orchestration file name of a project built for a migration plugin.
	 */
	private static final String DEFAULT_ORCHESTRATION_FILE = PropertyCache.getProperty("deployment.orchestration.filename");

	@Inject
	private ProjectRepository projectRepository;
	@Inject
	private EnvironmentRepository environmentRepository;
	@Inject
	private EnvironmentService environmentService;
	@Inject
	private GlobalConfig globalConfig;
	@Inject
	private ServerRepository serverRepository;
	@Inject
	private ServerService serverService;
	/**
	 * Resolves a project by name throughout this class. copyProject treats an exception from its
	 * validateProject call as proof that the new name is still free.
	 */
	@Inject
	protected EnvironmentValidationService environmentValidationService;
	@Inject
	private TargetService targetService;
	@Inject
	private ProjectEnvironmentDiscoveryService projectEnvironmentDiscoveryService;
	@Inject
	private ResourceService resourceService;
	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;
	@Inject
	private DeployableComponentRepository deployableComponentRepository;
	@Inject
	private SecurityRepository securityRepository;
	@Inject
	private UserDetailRepository userDetailRepository;
	@Inject
	private MigrationService migrationService;

	/**
	 * Comment string passed to the SCM handler calls made by the file-writing helpers here.
	 * startCmOperation and completeCmOperation over the whole project root pass their own literal
	 * instead.
	 */
	protected static final String DEFAULT_CM_COMMENT = "RapidDeploy";

	/**
	 * A list of all the supported log levels.  Please note that this list is used when updating
	 * all of the "com.jalvilia" log levels.
	 */
	public static final String[] supportedLogLevels = new String[] { "TRACE",
			"DEBUG", "INFO", "WARN", "ERROR", "SEVERE" };

	/**
	 * The regex for the line in the log4j file that is used to configure the
	 * level of logging in the project.  Please note that this will match EVERY
	 * "com.jalvilia" class log level.
	 */
	protected static final String JALVILIA_LOG_LEVEL_REGEX = "(log4j.category.com.jalvilia)(\\S)*(={1})(\\w)*(\\s|\\n|$)";

	/**
	 * Convenience form with no template. createProject then skips manageTemplate, so no template
	 * configuration files are copied into the project.
	 */
	@Override
	public List<Message> createProject(Project project, boolean createDirectoriesAndFiles) throws RapidDeployException {
		return createProject(project, createDirectoriesAndFiles, null);
	}

	/**
	 * Authorizes, validates and creates a project. The SCM handler builds the directory tree and
	 * default files, the classpath and resource files are written, the template files are applied
	 * and the record is inserted. If the data dictionary already lists targets, they are then
	 * passed to discoverByProject. Validation and duplicate-name problems come back as ERROR
	 * messages rather than exceptions.
	 */
	@Override
	public List<Message> createProject(Project project, boolean createDirectoriesAndFiles, IPluginTemplate template)
			throws RapidDeployException {
		// Adding a project needs PROJECT_ADD. Creating directories and files also needs
		// PROJECT_CREATE_FILES, and both are checked before any file is touched.
		checkCurrentUserAuthorization(Permissions.PROJECT_ADD);
		if (createDirectoriesAndFiles) {
			checkCurrentUserAuthorization(Permissions.PROJECT_CREATE_FILES);	
		}
		File projectRoot = null;
		// Starts as true so that a failure before the root is resolved makes the catch block
		// delete nothing.
		boolean projectRootAlreadyExist = true;

		// validateProject adds only ERROR messages. Any entry here therefore means invalid input,
		// and the whole creation block below is skipped while those errors are returned.
		List<Message> msgs = validateProject(project, "Create Project");
		try {
			if (msgs.isEmpty()) {
				// A duplicate name raises UniqueNameException, which the first catch turns into an
				// ERROR message without touching the file system.
				projectRepository.checkProjectName(project.getName());

				// A blank log directory is replaced by the global deployment log directory,
				// converted to forward slashes, and the caller is told so with a WARNING.
				if (StringUtils.isBlank(project.getLogDirectory())) {

					project.setLogDirectory(FilenameUtils.separatorsToUnix(globalConfig.getDeploymentLogDirectory()));
					msgs.add(new Message(
							Severity.WARNING,
							"Create Project",
							"Setting default directory - The project log directory was not set, using default directory: "
									+ project.getLogDirectory() + "."));
				}

				IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
				// The root is resolved and its existence recorded before createDirectories runs.
				// projectRootAlreadyExist therefore reflects the disk as it was before this call,
				// and the catch block removes only a root this call created.
				projectRoot = new File(FilenameUtils.separatorsToUnix(cmHandler.getRoot()));
				projectRootAlreadyExist = projectRoot.exists();
				IPluginArtifact artifactHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);

				// Order matters here. Directories and default files must exist before
				// setDefaultProjectClasspath parses the orchestration file, and the classpath
				// object must be set before updateClasspathFile serializes it.
				if (createDirectoriesAndFiles) {
					cmHandler.createDirectories();
					cmHandler.createDefaultProjectFiles();
					artifactHandler.mkDirs();
					setDefaultProjectClasspath(project);
					msgs.addAll(updateClasspathFile(project));
					msgs.addAll(updateResourceFile(project));
				}

				// Register the project in the data dictionary file, if present.
				DataDictionary dictionary = addDictionaryProjectReference(project);

				// The data set's id is cleared before the insert, so the insert is not handed an
				// id the object already carried.
				if (project.getPluginDataSet() != null) {
					project.getPluginDataSet().setId(null);
				}

				if (project.getOwner() == null) {
					project.setOwner(loadCurrentUser());
				}
				
				// Template files are written after the default files. Because manageTemplate only
				// creates absent files, defaults already on disk are kept, except the
				// orchestration file, which is overwritten when its content differs.
				if (template != null) {
					manageTemplate(template, project, msgs);
				}

				// The record is inserted only after all file work has succeeded, so a failure
				// before this point leaves no row from this call.
				projectRepository.insert(project);
				msgs.add(new Message(Severity.INFO, "Create Project", "SUCCESS: The target project ["
						+ project.getName() + "] has been created."));

				// addDictionaryProjectReference returns a new DataDictionary when the dictionary
				// file is missing or not both readable and writable. Discovery therefore runs only
				// when a usable dictionary file already names targets.
				if (dictionary.hasTargets()) {
					msgs.addAll(projectEnvironmentDiscoveryService.discoverByProject(project, true) );
				}
			}

		} catch (UniqueNameException e) {
			// Only the duplicate-name case is downgraded to a message; nothing is deleted because
			// the root is not created before checkProjectName.
			msgs.add(new Message(Severity.ERROR, "Create Project", "ERROR: The target project: " + project.getName()
					+ " already exists."));
		} catch (Exception e) {
			// Any other failure, including one from discovery after the insert, lands here. The
			// root is deleted only when it did not exist before the call, then the error is
			// rethrown wrapped, with the caught exception as its cause.
			log.error("Error: " + e.getMessage(), e);
			if (!projectRootAlreadyExist) {
				log.error("After Error, deleting project directory: [" + projectRoot + "].");
				FileUtils.deleteQuietly(projectRoot);
			}
			throw new RapidDeployException("ERROR: " + e.getMessage(), e);
		}
		return msgs;
	}

	/**
	 * Builds in-memory defaults: the orchestration is parsed from the project's orchestration
	 * file, so that file must already exist, and one ClasspathEntry is made per task jar path. The
	 * HashSet drops entries that are equal under ClasspathEntry's equals. Its iteration order, not
	 * the order of getTaskJarPaths, sets the order of the resulting list.
	 */
	private void setDefaultProjectClasspath(Project project) {
		project.setOrchestration(
			readOrchestrationFile(new File(ProjectFilesHelper.getOrchestrationFilePath(project)))
		);
		Set<ClasspathEntry> entries = new HashSet<>();
		for (String taskJarPath : ProjectFilesHelper.getTaskJarPaths(project)) {
			entries.add(new ClasspathEntry(
					taskJarPath)
			);
		}
		Classpath classpath = new Classpath();
		classpath.setClasspathEntries(new ArrayList<>(entries));
		project.setClasspath(classpath);
	}

	/**
	 * Creates a project together with its first target. No permission is checked here, because the
	 * delegated createProject and createProjectEnvironment perform their own checks. The duplicate
	 * name and the target are checked first, so either problem returns one ERROR before any file
	 * is created. The target comes after the project because createProjectEnvironment looks the
	 * project up by name.
	 */
	@Override 
	public List<Message> createProject(Project project,
																		 boolean createDirectoriesAndFiles,
																		 String serverName,
																		 String environmentName,
																		 String applicationName,
																		 IPluginTemplate template) throws RapidDeployException {
		List<Message> msgs = validateProject(project, "Create Project");

		if (msgs.isEmpty()) {
			try {
				projectRepository.checkProjectName(project.getName());
			} catch (UniqueNameException e) {
				msgs.add(new Message(Severity.ERROR, "Create Project", "ERROR: The target project: " + project.getName()
				+ " already exists."));
				return msgs;
			}

			try {
				// The target name is checked against the project's data dictionary before the
				// project is created. A RapidDeployException means the target is already listed
				// there.
				validateNewProjectEnvironment(serverName, environmentName, applicationName, project);
			} catch (RapidDeployException e) {
				msgs.add(new Message(Severity.ERROR, "Create Project Target",
						"ERROR: Cannot create a new target.  The target: " + serverName + "." + environmentName + "."
								+ applicationName + " already exists in the project: " + project.getName()));
				return msgs;
			}

			// create the project and the target
			msgs.addAll(createProject(project, createDirectoriesAndFiles, template));
			// The new target starts with an empty property list, so saveTargetDataDictionary
			// receives no initial values.
			msgs.addAll(createProjectEnvironment(project.getName(), serverName, environmentName, applicationName,
			            new ArrayList<>()));
		}

		return msgs;
	}

	/**
	 * Located very high up the call chain, this method is used to check various aspects of the data
	 * that the user wants to have loaded into a new or edited project.
	 * 
	 * @param project
	 * @param title
	 * @return A list of message objects.
	 */
	private List<Message> validateProject(Project project, String title) {
		String msg = "";
		List<Message> msgs = new ArrayList<Message>();
		// A null project yields a single error and returns at once, so none of the checks below
		// dereference it.
		if (project == null) {
			msgs.add(new Message(Severity.ERROR, title, "ERROR: Project is null."));
			return msgs;
		}
		
		try {
			ResourceNameValidator.validate(project.getName());
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, title, "ERROR: " + e.getMessage()));
		}

		// Both plugin names are required, since the SCM and artifact handlers are later resolved
		// from the project. A missing name is reported but checking continues, so several problems
		// can be listed together.
		if (StringUtils.isEmpty(project.getSelectedScmPluginName())) {
			msgs.add(new Message(Severity.ERROR, title, "ERROR: Project SCM plugin is not defined."));
		}

		if (StringUtils.isEmpty(project.getSelectedArtifactPluginName())) {
			msgs.add(new Message(Severity.ERROR, title, "ERROR: Project artifact Plugin is not defined."));
		}

		if (StringUtils.isBlank(project.getName())) {
			msg = "ERROR: Project name is not set.";
			msgs.add(new Message(Severity.ERROR, title, msg));
		}

		try {
			ResourceNameValidator.validate(project.getName());
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, "ERROR: Project " + e.getMessage()));
			return msgs;
		}


		// Resolving the artifact handler here turns a plugin resolution failure into an error
		// message and a logged warning, instead of an exception in the middle of creation.
		try {
			ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "ERROR: " + e.getMessage()));
		}

		return msgs;
	}

	/**
	 * Copies an existing project's files under a new name through the SCM handler, then inserts
	 * the new record. It also adds the new project to every project group that held the old one,
	 * registers it in the data dictionary and rebuilds its resource file. Authorization is checked
	 * against the new project name.
	 */
	@Override
	public List<Message> copyProject(Project project, boolean createDirectoriesAndFiles, Project oldProject) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_COPY, project.getName(), null);
		if (createDirectoriesAndFiles) {
			checkCurrentUserAuthorization(Permissions.PROJECT_CREATE_FILES);
		}

		List<Message> msgs = validateProject(project, "Copy Project");
		// The source must be given with a non-blank name that differs from the new one. Otherwise
		// one ERROR is returned before any lookup.
		if (oldProject == null || StringUtils.isBlank(oldProject.getName())
				|| oldProject.getName().equals(project.getName())) {

			msgs.add(new Message(Severity.ERROR, "Copy Project",
					"ERROR: Old project - Not set or equal to current one."));
			return msgs;
		}

		Project existingProject = null;
		// validateProject throwing here is the expected case and means the name is unused. A
		// returned project means the name is already taken.
		try {
			existingProject = environmentValidationService.validateProject(project.getName(), false);
		} catch (Exception e) {
			// Do nothing. This is the happy path.
		}

		if (existingProject != null) {
			msgs.add(new Message(Severity.ERROR, "Copy Project", "ERROR: The target project [" + project.getName()
					+ "] already exists."));
			return msgs;
		}

		if (StringUtils.isBlank(project.getLogDirectory())) {
			project.setLogDirectory(FilenameUtils.separatorsToUnix(globalConfig.getDeploymentLogDirectory()));

			msgs.add(new Message(
					Severity.WARNING,
					"Copy Project",
					"Setting default directory - The project log directory was not set, using default directory: " + project.getLogDirectory()
					+ "."));
		}

		File projectRoot = null;
		boolean projectRootAlreadyExist = true;

		try {
			IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
			projectRoot = new File(FilenameUtils.separatorsToUnix(cmHandler.getRoot()));
			projectRootAlreadyExist = projectRoot.exists();
			
			// An SCM type that cannot copy projects adds an error. That error makes the
			// msgs.isEmpty check below skip the whole copy, while the messages are still returned.
			if (!cmHandler.canCopyProject()){
				msgs.add(new Message(Severity.ERROR, "Copy Project", "ERROR: Cannot copy a project when it is assigned to this type of SCM Repository."));
			}
			
			if (msgs.isEmpty()) {
				projectRepository.checkProjectName(project.getName());
				if (log.isDebugEnabled()) {
					log.debug("Old project found, copying: " + oldProject.getName());
				}
				try {
					// The SCM handler copies the old project's files into this project's root. A
					// RapidDeployException passes through unchanged and anything else is wrapped,
					// so the outer catch still removes a newly created root.
					cmHandler.copyProject(oldProject, createDirectoriesAndFiles, DEFAULT_CM_COMMENT);
				} catch (Exception e) {
					log.error("The copy from: " + project.getName() + " to " + oldProject.getName() + " failed.", e);
					if (e instanceof RapidDeployException) {
						throw (RapidDeployException) e;
					}
					throw new RapidDeployException("The copy from: " + project.getName() + " to " + oldProject.getName()
							+ " failed.", e);
				}

				
				// With file creation enabled, the in-memory orchestration is written back through
				// saveOrchestrationChanges and the package information file is rewritten by
				// savePackageInfoFile.
				if (createDirectoriesAndFiles) {
					saveOrchestrationChanges(project, msgs);
					savePackageInfoFile(project, msgs);
				}

				// Deployment components, property files and pending target configuration are
				// dropped before the insert, so the copy starts without them whatever the caller's
				// object held. Targets come back only through the discovery run below.
				if (project.getPluginDataSet() != null) {
					project.getPluginDataSet().setId(null);
				}
				
				if (project.getDeploymentComponents() != null) {
					project.setDeploymentComponents(null);
				}
				
				if (project.getPropertyFiles() != null) {
					project.setPropertyFiles(null);
				}
				if (project.getEnvConfigPendingChange() != null) {
					project.setEnvConfigPendingChange(null);
				}
				
				projectRepository.insert(project);
				
				// Every group whose project list names the old project also receives the new name
				// and is saved, so group-based access carries over to the copy.
				for (ProjectGroup projGroup : securityRepository.findProjGroups()) {
					boolean found = false;
					for (String projectName : projGroup.getProjects()) {
						if (projectName.equals(oldProject.getName())) {
							found = true;
							break;
						}
					}
					if (found) {
						projGroup.getProjects().add(project.getName()); 
						securityRepository.saveProjGroup(projGroup);
					}
				}
				
				DataDictionary dictionary = addDictionaryProjectReference(project);
				
				// recreateResourceFile takes each copied resource's project scopes from the global
				// resource list, adds the new project to them, and rewrites the resource file.
				msgs.addAll(recreateResourceFile(project));

				msgs.add(new Message(Severity.INFO, "Copy Project", "SUCCESS: The project [" + project.getName()
						+ "] has been created."));

				if (dictionary.hasTargets()) {
					msgs.addAll( projectEnvironmentDiscoveryService.discoverByProject(project, true) );
				}
			}

		} catch (UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, "Copy Project", "ERROR: The project: " + project.getName()
					+ " already exists."));
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			if (!projectRootAlreadyExist) {
				log.error("After Error, deleting project directory: [" + projectRoot + "].");
				FileUtils.deleteQuietly(projectRoot);
			}
			throw new RapidDeployException("ERROR: " + e.getMessage(), e);
		}

		return msgs;
	}

	/**
	 * Copies editable fields onto the persisted project, saves it, then reconciles the files with
	 * a possibly new root. When the root changes and a file already exists at the new root, that
	 * file is kept and a WARNING is added. Otherwise the orchestration, classpath, resources and
	 * log level are written from the submitted project.
	 */
	@Override
	public List<Message> updateProject(Project project, boolean createDirectoriesAndFiles, String logLevel) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_SAVE_CHANGES, project.getName(), null);	
		if (createDirectoriesAndFiles) {
			checkCurrentUserAuthorization(Permissions.PROJECT_CREATE_FILES);
		}

		List<Message> msgs = validateProject(project, "Update Project");
		Project persistedProject = null;
		try {
			// A lookup failure or a missing project is recorded as an ERROR, which makes the
			// update block below skip entirely.
			persistedProject = environmentValidationService.validateProject(project.getName(), false);
			if (persistedProject == null) {
				msgs.add(new Message(Severity.ERROR, "Update Project", "ERROR: The target project ["
						+ project.getName() + "] does not exist."));
			}
		} catch (Exception e) {
			// Make note of this exception in the list of messages.
			msgs.add(new Message(Severity.ERROR, e.getMessage()));
		}

		File projectRoot = null;
		// Taken from the persisted project before any field is copied onto it, so this is the old
		// root. The new root comes from the handler built after clearProjectHandlers.
		File persistedProjectRoot = new File(ProjectFilesHelper.getProjectRoot(persistedProject));
		boolean projectRootAlreadyExist = true;

		if (msgs.isEmpty()) {
			try {

				persistedProject.setDescription(project.getDescription());
				// A null owner in the submitted project keeps the stored owner instead of clearing
				// it.
				if (project.getOwner() != null) {
					persistedProject.setOwner(project.getOwner());
				}

				if (StringUtils.isBlank(project.getLogDirectory())) {

					persistedProject.setLogDirectory(FilenameUtils.separatorsToUnix(globalConfig
							.getDeploymentLogDirectory()));
					msgs.add(new Message(
							Severity.WARNING,
							"Update Project",
							"Setting default directory - The project log directory was not set, using default directory: "
									+ persistedProject.getLogDirectory() + "."));
				} else {
					persistedProject.setLogDirectory(project.getLogDirectory());
				}

				if (StringUtils.isNotBlank(project.getOrchestrationFileName())) {
					persistedProject.setOrchestrationFileName(project.getOrchestrationFileName());
				}
				
				// Only the plugin data, name and version are copied into the existing data set, so
				// the persisted data set keeps its own id.
				if (project.getPluginDataSet() != null) {
					persistedProject.getPluginDataSet().setPluginData(project.getPluginDataSet().getPluginData());
					persistedProject.getPluginDataSet().setPluginName(project.getPluginDataSet().getPluginName());
					persistedProject.getPluginDataSet().setPluginVersion(project.getPluginDataSet().getPluginVersion());
				}

				persistedProject.setEnabled(project.isEnabled());

				migrationService.cleanUpPluginXML(project.getPluginDataSet());

				// The database row is saved before any file work. The catch below removes a newly
				// created root but does not reverse this save.
				projectRepository.save(persistedProject);
				
				// Clearing the submitted project's handlers makes CmHandlerFactory resolve a
				// handler for the edited settings, whose root may differ from
				// persistedProjectRoot.
				project.clearProjectHandlers();
				IPluginScm cmHandler = CmHandlerFactory.getCmType(project);

				projectRoot = new File(cmHandler.getRoot());
				projectRootAlreadyExist = projectRoot.exists();
				// Each file's existence is checked at the new root before createDirectories or
				// createDefaultProjectFiles can add files. These flags therefore mean the file was
				// there beforehand.
				boolean orchestrationAlreadyExist = ProjectFilesHelper.getOrchestrationFile(project).exists();
				boolean classpathFileAlreadyExist = new File(ProjectFilesHelper.getClasspathFilePath(project)).exists();
				boolean resourceFileAlreadyExist = new File(ProjectFilesHelper.getResourcesFilePath(project)).exists();
				boolean logLevelFileAlreadyExist = new File(ProjectFilesHelper.getLog4JFilePath(project)).exists();
				boolean projectRootUpdated = !persistedProjectRoot.equals(projectRoot);

				// Example: the root changes from /a to /b. If /b is absent, /a is moved to /b. If
				// /b already exists, nothing is moved, and each file found at /b is kept below
				// instead of being rewritten.
				if (projectRootUpdated) {
					if (!projectRootAlreadyExist) {
						FileUtils.moveDirectory(persistedProjectRoot, projectRoot);
						msgs.add(new Message(Severity.INFO, "Update Project",
								"SUCCESS: The project root directory was moved from [" + persistedProjectRoot
										+ "] to [" + projectRoot + "]."));
					} else {
						msgs.add(new Message(Severity.WARNING, "Update Project",
								"SUCCESS: The new project root directory [" + projectRoot
										+ "] already exist. Files from [" + persistedProjectRoot + "] were not moved."));
					}
				}

				// Directory and default file creation runs after any move, against the new root.
				if (createDirectoriesAndFiles) {
					IPluginArtifact artifactHandler = ArtifactRepositoryHandlerFactory
							.getArtifactRepositoryType(project);
					cmHandler.createDirectories();
					cmHandler.createDefaultProjectFiles();
					artifactHandler.mkDirs();
				}

				if (projectRootUpdated
						&& orchestrationAlreadyExist) {
					msgs.add(new Message(Severity.WARNING, "Update Project",
							"SUCCESS: The new project root directory [" + projectRoot
									+ "] already exist. Using existing orchestration configuration."));
				} else {
					saveOrchestrationChanges(project, msgs);
				}

				if (projectRootUpdated
						&& classpathFileAlreadyExist) {
					msgs.add(new Message(Severity.WARNING, "Update Project",
							"SUCCESS: The new project root directory [" + projectRoot
									+ "] already exist. Using existing classpath configuration."));
				} else {
					msgs.addAll(updateClasspathFile(project));
				}
				
				if (projectRootUpdated
						&& resourceFileAlreadyExist) {
					msgs.add(new Message(Severity.WARNING, "Update Project",
							"SUCCESS: The new project root directory [" + projectRoot
									+ "] already exist. Using existing resources configuration."));
				} else if (isCurrentUserAuthorized(project.getName(), null, Permissions.PROJECT_RSRCS_EDIT)) {
					// Writing the resource file additionally needs PROJECT_RSRCS_EDIT on this
					// project. Without it the user gets an INFO message naming the permission and
					// its category.
					msgs.addAll(updateResourceFile(project));
				} else {
					msgs.add(new Message(Severity.INFO, "Update Project",
							"User [" + loadCurrentUser().getUsername() + "] is not authorized for ["
									+ Permissions.PROJECT_RSRCS_EDIT.getName() + "("
									+ Permissions.PROJECT_RSRCS_EDIT.getCategory().getName()
									+ ")] Project: [" + project.getName() + "]"));
				}
				
				if (projectRootUpdated
						&& logLevelFileAlreadyExist) {
					msgs.add(new Message(Severity.WARNING, "Update Project",
							"SUCCESS: The new project root directory [" + projectRoot
									+ "] already exist. Using existing log level configuration."));
				} else {
					// The log level rewrite passes PROJECT_SAVE_CHANGES, which was already checked
					// on entry. A blank logLevel leaves the log4j file unchanged.
					msgs.addAll(updateProjectLogLevel(project, logLevel, Permissions.PROJECT_SAVE_CHANGES));
				}

				// Ensures the dictionary lists this project. This matters when the root moved to a
				// location whose dictionary does not name it.
				addDictionaryProjectReference(project);

				msgs.add(new Message(Severity.INFO, "Update Project", "SUCCESS: The target project ["
						+ project.getName() + "] has been updated."));
			} catch (Exception e) {
				log.error("Could not update project.", e);
				if (!projectRootAlreadyExist) {
					log.error("After Error, deleting project directory: [" + projectRoot + "].");
					FileUtils.deleteQuietly(projectRoot);
				}
				throw new RapidDeployException("ERROR: " + e.getMessage(), e);
			}
		}
		return msgs;
	}

	/**
	 * Adds the project name to the data dictionary file if it is absent. The file is touched only
	 * when it exists and is both readable and writable. The name is written and checked in only
	 * when missing, and completeCmOperation always follows startCmOperation. Callers use the
	 * returned dictionary's targets to decide whether to run discovery.
	 */
	private DataDictionary addDictionaryProjectReference(Project project) throws Exception {
		DataDictionary dictionary = new DataDictionary();
		IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
		File dictFile = ProjectFilesHelper.getDictionaryFile(project);
		if (dictFile.exists() && dictFile.canRead() && dictFile.canWrite()) {

			if (cmHandler != null) {
				cmHandler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
			}
			dictionary = ProjectFilesHelper.getDictionary(dictFile.getAbsolutePath());
			if (dictionary.hasNotProject(project.getName())) {
				dictionary.addProject(project.getName());
				dictionary.writeFile();

				if (cmHandler != null) {
					cmHandler.checkin(dictFile, DEFAULT_CM_COMMENT);
				}
			}
			if (cmHandler != null) {
				cmHandler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
			}
		}

		return dictionary;
	}

	/**
	 * Mirror of addDictionaryProjectReference that removes the project name. deleteProject uses
	 * the returned dictionary's remaining project list to decide whether the SCM files are still
	 * shared.
	 */
	private DataDictionary removeDictionaryProjectReference(Project project) throws Exception {
		DataDictionary dictionary = new DataDictionary();
		IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
		File dictFile = ProjectFilesHelper.getDictionaryFile(project);
		if (dictFile.exists() && dictFile.canRead() && dictFile.canWrite()) {

			if ( cmHandler != null ) {
				cmHandler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
			}
			dictionary = ProjectFilesHelper.getDictionary(dictFile.getAbsolutePath());
			if (dictionary.hasProject(project.getName())) {
				dictionary.removeProject(project.getName());
				dictionary.writeFile();

				if ( cmHandler != null ) {
					cmHandler.checkin(dictFile, DEFAULT_CM_COMMENT);
				}
			}
			if ( cmHandler != null ) {
				cmHandler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
			}
		}

		return dictionary;
	}

	/**
	 * Reads the file in the platform default charset, passes it through XMLUtils.convert and
	 * parses it with BatchDefinition.newInstance into a new Orchestration. A missing file or bad
	 * XML surfaces as a RapidDeployException whose message holds the stack trace text.
	 */
	@Override
	public Orchestration readOrchestrationFile(File orchestrationFile) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("readOrchestrationFile");
		}
		try {
			String xml = XMLUtils.convert(FileUtils.readFileToString(orchestrationFile, Charset.defaultCharset()));
			Orchestration orchestration = new Orchestration();
			orchestration.setBatchDefinition(BatchDefinition.newInstance(xml));			
			return orchestration;
		} catch (Exception e) {
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			}
			throw new RapidDeployException("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e), e.getCause());
		}
	}
	 
	/**
	 * Null projects are ignored, and read failures are only logged as warnings. In that case the
	 * project keeps whatever orchestration it held before.
	 */
	@Override
	public void reloadOrchestrationFile(Project project) throws RapidDeployException {
		if (project != null) {
			try {
				String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(project);
				Orchestration orchestration = readOrchestrationFile(new File(orchestrationFilePath));
				project.setOrchestration(orchestration);
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
			}
		}		
	}

	/**
	 * A missing file yields an empty Classpath instead of an error. Each loaded entry has its
	 * dependencies attached by PluginServiceHelper before the classpath is returned.
	 */
	@Override
	public Classpath readClasspathFile(File classpathFile) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("classpathFile");
		}

		if (classpathFile.exists()) {
			try {

				Classpath classpath = XMLFileToObjectReader.xmlToObject(Classpath.class, FileUtils
						.readFileToString(classpathFile, Charset.defaultCharset()), true);

				for (ClasspathEntry classpathEntry : classpath.getClasspathEntries()) {
					PluginServiceHelper.attachDependecies(classpathEntry);
				}
				return classpath;
			} catch (Exception e) {
				if (e instanceof RapidDeployException) {
					throw (RapidDeployException) e;
				}
				throw new RapidDeployException("The classpath file could not be loaded: " + ExceptionHelper.stack2string(e), e.getCause());
			}
		} else {
			return new Classpath();
		}
	}

	/**
	 * Reads the resource file once and keeps the result on the project. Later calls, including
	 * updateResourceFile and updateResourceReferences, work on and change that same in-memory
	 * list.
	 */
	@Override
	public ResourceList getResourceList(Project project) throws RapidDeployException {
		if (project.getResourceList() == null) {
			project.setResourceList(readResourceFile(new File(ProjectFilesHelper.getResourcesFilePath(project))));
		}
		return project.getResourceList();
	}

	/**
	 * A missing file yields a new ResourceList constructed with the file's absolute path, instead
	 * of an error.
	 */
	private ResourceList readResourceFile(File resourceFile) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("resourceFile");
		}

		if (resourceFile.exists()) {
			try {
				return ResourceList.load(resourceFile.getAbsolutePath());
			} catch (Exception e) {
				if (e instanceof RapidDeployException) {
					throw (RapidDeployException) e;
				}
				throw new RapidDeployException("The resource file could not be loaded: " + ExceptionHelper.stack2string(e), e.getCause());
			}
		} else {
			return new ResourceList(resourceFile.getAbsolutePath());
		}
	}

	/**
	 * Checks PROJECT_DELETE by name, then deletes through the Project overload. A name the
	 * repository cannot find becomes a single ERROR message.
	 */
	@Override
	public List<Message> deleteProject(String projectName) {
		checkCurrentUserAuthorization(Permissions.PROJECT_DELETE, projectName, null);
		List<Message> msgs;
		try {
			Project project = projectRepository.loadProjectByName(projectName);
			msgs = deleteProject(project);
		} catch (EmptyResultDataAccessException e) {
			msgs = new ArrayList<>();
			msgs.add(new Message(Severity.ERROR, "Delete Project", "ERROR: Project [" + projectName + "] not found."));
		}
		return msgs;
	}

	/**
	 * Deletes in a fixed order. The dictionary reference goes first, then the SCM and artifact
	 * handlers are resolved while the project still carries its settings. Next come the row,
	 * orphaned deployable components, resource references and group memberships, and finally files
	 * and archives. No permission is checked in this overload. A null or blank project yields one
	 * ERROR, and failures in later steps become WARNING messages without stopping the rest.
	 */
	@Override
	public List<Message> deleteProject(Project project) {
		List<Message> msgs = new ArrayList<>();
		IPluginScm scmPlugin = null;
		IPluginArtifact artifactPlugin = null;
		DataDictionary dictionary = null;

		if (project != null && !StringUtils.isBlank(project.getName())) {
			try {
				dictionary = removeDictionaryProjectReference(project);
			} catch (Exception e) {
				msgs.add(new Message(Severity.WARNING, "Delete Project", "WARN: " + e.getMessage()));
			}

			scmPlugin = CmHandlerFactory.getCmType(project);
			artifactPlugin = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
			projectRepository.deleteProject(project.getName());

			// Deployable components that findOrphans reports after the row removal are deleted one
			// by one.
			for (DeployableComponent deployableComponent : deployableComponentRepository.findOrphans()) {
				deployableComponentRepository.delete(deployableComponent);
			}

			msgs.add(new Message(Severity.INFO, "Delete Project", "SUCCESS: The target project ["
					+ project.getName() + "] has been deleted."));

			try {
				deleteResourceReferences(msgs, project.getName());
			} catch (Exception e) {
				msgs.add(new Message(Severity.WARNING, "Delete Project", "WARN: " + e.getMessage()));
			}

			try {
				for (ProjectGroup projGroup : securityRepository.findProjGroups(project.getName())) {
					// A group is saved and reported only when remove confirms that it actually
					// held the name.
					if (projGroup.getProjects().remove(project.getName())) {
						securityRepository.saveProjGroup(projGroup);
						msgs.add(new Message(Severity.INFO, "Update Project Group",
								"SUCCESS: The project group [" + projGroup.getName() + "] has been updated."));
					}
				}
			} catch (Exception e) {
				msgs.add(new Message(Severity.WARNING, "Delete Project", "WARN: " + e.getMessage()));
			}

			// SCM files are deleted only when the handler allows it and the dictionary lists no
			// project after this one was removed. A dictionary that still names projects means the
			// files are shared, so they are kept and a WARNING is added.
			if (scmPlugin != null && scmPlugin.canDeleteProjectFiles()) {
				try {
					if ( CollectionUtils.isEmpty(dictionary.getProjects())) {
						if ( scmPlugin.deleteProjectFiles() ) {
							msgs.add(new Message(Severity.INFO, "Delete Project Files", "SUCCESS: The target project files have been deleted from SCM repository."));
						}
					} else {
						msgs.add(new Message(Severity.WARNING, "Delete Project Files", "WARN: The target project files have not been deleted from the SCM repository because there is at least one project using them."));	
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msgs.add(new Message(Severity.WARNING, "Delete Project Files", "WARN: " + e.getMessage()));
				}
			}

			// Archives are deleted only when the artifact handler allows it. A false result from
			// deleteProjectArchives adds no message.
			if (artifactPlugin != null && artifactPlugin.canDeleteProjectArchives()) {
				try {
					if ( artifactPlugin.deleteProjectArchives() ) {
						msgs.add(new Message(Severity.INFO, "Delete Project Packages", "SUCCESS: The target project packages have been deleted from Artifact repository."));
					} 
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msgs.add(new Message(Severity.WARNING, "Delete Project Packages", "WARN: " + e.getMessage()));
				}
			}
			
		} else {
			msgs.add(new Message(Severity.ERROR, "Delete Project", "ERROR: Project is EMPTY!."));
		}

		return msgs;
	}

	/**
	 * Strips every reference to the project from the global resource list. The list is written
	 * once if anything changed, and an UPDATE audit event is recorded for each changed resource.
	 */
	private void deleteResourceReferences(List<Message> msgs, String projectName) {
		ResourceList mainResourceList = resourceService.getResourceList();
		Set<Resource> updatedResources = new HashSet<>();
		boolean edited = false;
		for (Resource resource : mainResourceList.getResources()) {
			if (resource.removeAllProjectReferences(projectName)) {
				updatedResources.add(resource);
				edited = true;
			}
		}
		if (edited) {
			mainResourceList.writeFile();
			for (Resource resource : updatedResources) {
				auditEvent(resource, Type.UPDATE, Status.COMPLETED, msgs);
			}
			msgs.add(new Message(
					Severity.INFO,
					"Updated rapiddeploy resources.",
					"Updated resources, removed project references [" + projectName + "]."));
		}		
	}

	/**
	 * Runs discovery for all targets in the project's dictionary after checking PROJECT_IMPORT.
	 * Any failure is rethrown with a message about the working copy directory, while a null
	 * project gives one ERROR instead.
	 */
	@Override
	public List<Message> importEnvironmentConfiguration(Project project) throws RapidDeployException {
		List<Message> msgs = new ArrayList<Message>();
		if (project != null) {
			checkCurrentUserAuthorization(Permissions.PROJECT_IMPORT, project.getName(), null);
			try {
				msgs.addAll(projectEnvironmentDiscoveryService.discoverByProject(project, true));

				msgs.add(new Message(Severity.INFO, "Import project configuration",
						"The targets import has completed for project [" + project.getName() + "]."));
			} catch (Exception e) {
				log.error("Import Failed: Check that the working copy directory either does not exist, or is an SVN working copy "
						+ "(not a flat file or folder structure).", e);
				throw new RapidDeployException(
						"Import Failed: Check that the working copy directory either does not exist, or is an SVN working copy "
								+ "(not a flat file or folder structure).",
						e);
			}
		} else {
			msgs.add(new Message(Severity.ERROR, "Import Target Configuration", "The project cannot be null."));
		}
		return msgs;
	}

	@Override
	public List<Message> importEnvironmentConfiguration(String projectName) throws RapidDeployException {
		Project project = environmentValidationService.validateProject(projectName, false);
		return importEnvironmentConfiguration(project);
	}

	/**
	 * Creates the directory through the SCM handler so that the handler registers it. A false
	 * result from makeDirectory is thrown and then, like any other failure, rewrapped by the catch
	 * as an "SCM Error" exception. An existing directory only adds an INFO message.
	 */
	private void createNewDirectory(String dirName, IPluginScm cmHandler, Project project, List<Message> msgs)
			throws RapidDeployException {
		File directory = new File(dirName);
		if (!directory.exists()) {
			try {

				if (!cmHandler.makeDirectory(directory, DEFAULT_CM_COMMENT)) {
					log.error("The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath())
							+ " could not be created.");
					throw new RapidDeployException("The directory: "
							+ FilenameUtils.separatorsToUnix(directory.getAbsolutePath()) + " could not be created.");
				}

				msgs.add(new Message(Severity.INFO, "Directory creation", "This directory was created: "
						+ FilenameUtils.separatorsToUnix(directory.getAbsolutePath())));

			} catch (Exception e) {
				log.error("SCM Error: The directory: " + FilenameUtils.separatorsToUnix(directory.getAbsolutePath())
						+ " could not be created.", e);

				throw new RapidDeployException("SCM Error: The directory: "
						+ FilenameUtils.separatorsToUnix(directory.getAbsolutePath()) + " could not be created.", e);
			}
		} else {
			msgs.add(new Message(Severity.INFO, "Directory creation", "This directory already exists.: "
					+ FilenameUtils.separatorsToUnix(directory.getAbsolutePath())));
		}
	}

	/**
	 * Creates a file from the stream only if it does not exist yet, leaving an existing file
	 * untouched. Within one CM operation, a missing parent directory is made first, then the file
	 * is created, checked out, filled and checked in. The stream is closed on every path,
	 * including the early return.
	 */
	private void createNewFileFromInputStream(Project project, InputStream inputStream, List<Message> msgs,
			IPluginScm cmHandler, File file) throws IOException, Exception {
		if (log.isDebugEnabled()) {
			log.debug("createNewFileFromInputStream");
		}
		if (file.exists()) {
			// File already exists
			IOUtils.closeQuietly(inputStream);
			return;
		}
		try {

			// Start CM Operation
			cmHandler.startCmOperation(file, DEFAULT_CM_COMMENT);

			// If the parent directory doesn't exist, create it
			if (!file.getParentFile().exists()) {
				createNewDirectory(FilenameUtils.separatorsToUnix(file.getParent()), cmHandler, project, msgs);
			}

			if (!file.exists()) {

				// Create the file
				cmHandler.createFile(file, DEFAULT_CM_COMMENT);

				// Check out file from (Check out)
				cmHandler.checkout(file, DEFAULT_CM_COMMENT);

				// Copy template contents to the file (Stream to File)
				FileServices.copy(inputStream, file, true);

				// Check in the file to repository (Check in)
				cmHandler.checkin(file, DEFAULT_CM_COMMENT);

				// Notify user that the file was created (Message)
				msgs.add(new Message(Severity.INFO, "File creation", "This file was created: "
						+ FilenameUtils.separatorsToUnix(file.getAbsolutePath())));

			}
			// Complete CM Operation (Complete CM Operation)

			cmHandler.completeCmOperation(file, DEFAULT_CM_COMMENT);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Creates the file if it is absent. Otherwise it reads the whole stream in the platform
	 * default charset and rewrites the file through checkout and checkin only when the text
	 * differs, so an identical template leaves the SCM untouched.
	 */
	private void createOrUpdateFileFromInputStream(Project project, InputStream inputStream, List<Message> msgs,
			IPluginScm cmHandler, File file) throws IOException, Exception {
		if (log.isDebugEnabled()) {
			log.debug("updateFileFromInputStream");
		}

		if (!file.exists()) {
			createNewFileFromInputStream(project, inputStream, msgs, cmHandler, file);
		} else {
			try {
				StringWriter writer = new StringWriter();
				IOUtils.copy(inputStream, writer, Charset.defaultCharset());
				// Exact string equality is used, so a difference in line endings alone counts as a
				// change and triggers a rewrite.
				if (!FileServices.readFileAsString(file).equals(writer.toString())) {
					cmHandler.startCmOperation(file, DEFAULT_CM_COMMENT);
					cmHandler.checkout(file, DEFAULT_CM_COMMENT);
					FileServices.copy(FileServices.stringToStream(writer.toString()), file, true);
					cmHandler.checkin(file, DEFAULT_CM_COMMENT);
					cmHandler.completeCmOperation(file, DEFAULT_CM_COMMENT);
					msgs.add(new Message(Severity.INFO, "File updated", "This file was updated: "
							+ FilenameUtils.separatorsToUnix(file.getAbsolutePath())));
				}
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}

	/**
	 * Writes the orchestration straight to its file after prepareOrchestration has renumbered the
	 * tasks. No SCM operation and no comparison with the existing file take place. A null
	 * orchestration throws before anything is written.
	 */
	@Override
	public void saveOrchestrationFile(Project project) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("saveOrchestrationFile");
		}

		if (project.getOrchestration() == null) {
			throw new RapidDeployException("Unable to save orchestration as the orchestration is null.");
		}

		ByteArrayOutputStream os = null;

		prepareOrchestration(project);
		try {
			File orchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(project));
			os = new ByteArrayOutputStream();
			// generateXml writes into a byte array, which new String decodes with the platform
			// default charset before CRLF is turned into LF.
			project.getOrchestration().getBatchDefinition().generateXml(os);
			FileUtils.writeStringToFile(orchestrationFile, XmlFormatter.format(XMLUtils.convert(new String(os
					.toByteArray()).replace("\r\n", "\n"))), Charset.defaultCharset());
		} catch (Exception e) {
			throw new RapidDeployException(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Writes the orchestration through the SCM handler only when the file is missing or
	 * XMLUtils.identical reports a difference, with CRLF normalised to LF on both sides. A null
	 * orchestration becomes an ERROR message. A missing file becomes an exception pointing at the
	 * properties directory, other IO errors become an ERROR message, and anything else is thrown.
	 */
	private void saveOrchestrationChanges(Project project, List<Message> msgs) throws RapidDeployException {
		if (log.isDebugEnabled()) {
			log.debug("saveOrchestrationChanges");
		}

		if (project.getOrchestration() == null) {
			msgs.add(new Message(Severity.ERROR, "Save Orchestration Changes",
					"Unable to save orchestration as the orchestration is null."));
			return;
		}

		try {
			// Renumbering happens before the XML is generated, so the order values written follow
			// the current list positions.
			prepareOrchestration(project);
		} catch (Exception e) {
			log.error("The orchestration file could not be loaded: " + ExceptionHelper.stack2string(e));
			throw new RapidDeployException("The orchestration file could not be loaded - Error: " + e.getMessage()
					+ " " + e.getCause(), e);
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		File orchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(project));

		String newXml;
		try {
			String originalXml = FileServices.readFileAsString(orchestrationFile).replace("\r\n", "\n");
			project.getOrchestration().getBatchDefinition().generateXml(os);
			newXml = XmlFormatter.format(XMLUtils.convert(new String(os
					.toByteArray()).replace("\r\n", "\n")));

			if (!orchestrationFile.exists() || !XMLUtils.identical(originalXml, newXml)) {
				IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
				//Check out file from (Check out)
				cmHandler.startCmOperation(orchestrationFile, DEFAULT_CM_COMMENT);
				cmHandler.checkout(orchestrationFile, DEFAULT_CM_COMMENT);
				// The write happens between checkout and checkin so that the SCM records it as a
				// change to the checked-out file.
				FileUtils.writeStringToFile(orchestrationFile, newXml, Charset.defaultCharset());

				msgs.add(new Message(Severity.INFO, "Save Orchestration File", "Successfully saved orchestration file: "
						+ FilenameUtils.separatorsToUnix(orchestrationFile.getAbsolutePath())));

				cmHandler.checkin(orchestrationFile, DEFAULT_CM_COMMENT);
				cmHandler.completeCmOperation(orchestrationFile, DEFAULT_CM_COMMENT);
				if (log.isDebugEnabled()) {
					log.debug("Orchestration definition -> Saved and Checked-in.");
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Orchestration definition -> Nothing to save.");
				}
			}

		} catch (FileNotFoundException ex) {
			log.error(ex.getMessage(), ex);
			throw new RapidDeployException("Could not write Orchestration File to ("
					+ FilenameUtils.separatorsToUnix(orchestrationFile.getPath())
					+ ") as it does not exist (See: Properties Directory on General Tab)!");
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Save Orchestration File", "Failed to save orchestration file: "
					+ FilenameUtils.separatorsToUnix(orchestrationFile.getAbsolutePath()), e));
		} catch (Exception ex) {
			throw new RapidDeployException("Exception occurred when writing batch definition to file", ex);
		} finally {
			IOUtils.closeQuietly(os);
		}

	}

	/**
	 * Used when saving an orchestration file to set the correct order on its task
	 * elements. Provides the order index at the task elements. 
	 * 
	 * @param project containing the tasks to be set a correct order on
	 */
	public void prepareOrchestration(Project project) {
		// i counts across all top-level tasks, so they are numbered 1..n in list order, while
		// nested lists restart at 1 for each target or condition. Example: top-level tasks A and
		// B, where B has two conditions of two tasks each, gives A=1, B=2, and 1 and 2 inside each
		// condition.
		int i = 0;
		for (MvTask task : project.getOrchestration().getBatchDefinition().getMvTasks().getTask()) {
			if (StringUtils.isBlank(task.getCategory())) {
				// Only top-level and failure-branch tasks get a default category, taken from the
				// first category Tasks lists for the task's class. Nested tasks keep whatever
				// category they have.
				task.setCategory(Tasks.getFirstTaskCategory(task.getClazz()));
			}
			task.setOrder(++i);
			if (CollectionUtils.isNotEmpty(task.getTarget())) {
				for (MvTarget target : task.getTarget()) {
					int j = 0;
					for (MvTask subTask : target.getTask()) {
						subTask.setOrder(++j);
					}
				}
			} else if (CollectionUtils.isNotEmpty(task.getCondition())) {
				// Conditions are numbered only when the task has no targets, and only two levels
				// deep: the tasks in a condition, and the tasks in those tasks' own conditions.
				for (MvCondition condition : task.getCondition()) {
					int j = 0;
					for (MvTask subTask : condition.getTask()) {
						subTask.setOrder(++j);
						if (CollectionUtils.isNotEmpty(subTask.getCondition())) {
							for (MvCondition subCondition : subTask.getCondition()) {
								int k = 0;
								for (MvTask subSubTask : subCondition.getTask()) {
									subSubTask.setOrder(++k);
								}
							}
						}
					}
				}
			}
		}		
		// Each failure branch numbers its tasks from 1, independently of the main task list and of
		// the other branches.
		for (MvFailureBranch branch : project.getOrchestration().getBatchDefinition().getMvFailureBranches()) {
			int j = 0;
			for (MvTask task : branch.getTask()) {
				if (StringUtils.isBlank(task.getCategory())) {
					task.setCategory(Tasks.getFirstTaskCategory(task.getClazz()));
				}
				task.setOrder(++j);
			}
		}
		
		String enableEmail = project.getOrchestration().getBatchDefinition().getMvParameters().getEnableEmail();
		// An email flag of N, in any case, drops the email section so that it is not written out.
		if ("N".equalsIgnoreCase(enableEmail)) {
			project.getOrchestration().getBatchDefinition().setMvEmail(null);
		}
	}	
	
	/**
	 * Copies one target (server, environment and application) as a new target, optionally into
	 * another project. PROJECT_ENV_COPY is checked on the source project and, when the destination
	 * differs, PROJECT_ENV_CREATE on the destination. The destination target must not already be
	 * in its dictionary. The source environment and application are looked up, then the new
	 * target's dictionary values are saved and the target is discovered.
	 */
	@Override
	public List<Message> cloneProjectEnvironment(String projectName, String serverName, String environmentName,
			String applicationName, String newProjectName, String newServerName, String newEnvironmentName,
			String newApplicationName, List<EnvironmentProperty> newDataDictionaryProperties) throws Exception {
		checkCurrentUserAuthorization(Permissions.PROJECT_ENV_COPY, projectName, getEnvTypeName(environmentName, serverName));
		if ( newProjectName != null && ! newProjectName.equals(projectName) ) {
			checkCurrentUserAuthorization(Permissions.PROJECT_ENV_CREATE, newProjectName, getEnvTypeName(environmentName, serverName));
		}

		Project project = environmentValidationService.validateProject(projectName, false);
		// A null newProjectName, or one equal to projectName, clones inside the same project.
		Project newProject = ( ( newProjectName != null && ! newProjectName.equals(projectName) ) ? 
				environmentValidationService.validateProject(newProjectName, false) : 
				project );

		List<Message> msgs = new ArrayList<Message>();
		if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(environmentName)
				&& StringUtils.isNotBlank(applicationName) && StringUtils.isNotBlank(newServerName)
				&& StringUtils.isNotBlank(newEnvironmentName) && StringUtils.isNotBlank(newApplicationName)) {
			try {
				// An existing destination target is reported as one ERROR message, and nothing is
				// written.
				validateNewProjectEnvironment(newServerName, newEnvironmentName, newApplicationName, newProject);
			} catch (RapidDeployException e) {
				msgs.add(new Message(Severity.ERROR, "Clone Project Target",
						"ERROR: Cannot clone a new target.  The target: " + newServerName + "." + newEnvironmentName
								+ "." + newApplicationName + " already exists in the project: " + newProject.getName()));
				return msgs;
			}

			Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName,
					serverName, false);
			environmentValidationService.validateApplication(applicationName, environment);

			String originalTarget = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
			String newTarget = ProjectFilesHelper.constructTargetName(newServerName, newEnvironmentName,
					newApplicationName);
			
			try {
			if (log.isDebugEnabled()) {
				log.debug("[Clone Target] Save new target");
				log.debug("Original: " + originalTarget + ", New: " + newTarget);
			}

			// Dictionary values are saved before discoverSingleTarget runs, the reverse of
			// createProjectEnvironment, which discovers first.
			targetService.saveTargetDataDictionary(newTarget, newProject, newDataDictionaryProperties);
			projectEnvironmentDiscoveryService.discoverSingleTarget(newTarget, newProject, msgs);

			if ( newProjectName != null && ! newProjectName.equals(projectName) ) {
				msgs.add(new Message(Severity.INFO, "Clone Target Success", "The project: " + projectName + " has a new cloned logical target named: "
						+ newServerName + "." + newEnvironmentName + "." + newApplicationName + " to project: " + newProjectName + "."));
			}
			else {
				msgs.add(new Message(Severity.INFO, "Clone Target Success", "The project: " + projectName + " has a new cloned logical environment named: "
						+ newServerName + "." + newEnvironmentName + "." + newApplicationName + "."));
			}
			return msgs;
			} catch (FileExistsException e) {
				log.error("Cannot clone target.  The file : " + e.getMessage() + " already exsts!", e);
				throw e;
			} catch (RapidDeployBusinessException e) {
				log.error("RapidDeployBusinessException occurred during the clone operation: " + e.getMessage() + " " + e.getCause(), e);
				throw e;
			} catch (Exception e) {
				log.error("Exception occurred during the clone operation: " + e.getMessage() + " " + e.getCause(), e);
				throw e;
			}
		}

		// Chooses which missing name to blame. Server names are checked first, then environment
		// names, and application names are blamed only when both of those pairs are set. Example:
		// both server names set and environmentName blank gives the environment message.
		if (!StringUtils.isBlank(serverName) && !StringUtils.isBlank(newServerName)) {

			if (!StringUtils.isBlank(environmentName) && !StringUtils.isBlank(newEnvironmentName)) {

				throw new RapidDeployException(
						"Cannot clone target, applicationName or newApplicationName is null or empty.");
			} else {
				throw new RapidDeployException(
						"Cannot clone target, environmentName or newEnvironmentName is null or empty.");
			}
		} else {
			throw new RapidDeployException("Cannot clone target, serverName or newServerName is null or empty.");
		}
	}

	/**
	 * Checks PROJECT_ENV_CREATE and rejects a target already in the dictionary with one ERROR
	 * message. It then discovers the target and saves its dictionary values. Any failure in those
	 * two steps is rethrown with the stack trace in the message.
	 */
	@Override
	public List<Message> createProjectEnvironment(String projectName, String serverName, String environmentName,
	                                              String applicationName, List<EnvironmentProperty> newDataDictionaryProperties) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_ENV_CREATE, projectName, getEnvTypeName(environmentName, serverName));
		Project project = environmentValidationService.validateProject(projectName, false);
		List<Message> msgs = new ArrayList<Message>();

		try {
			validateNewProjectEnvironment(serverName, environmentName, applicationName, project);
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, "Create Project Target",
					"ERROR: Cannot create a new target.  The target: " + serverName + "." + environmentName + "."
							+ applicationName + " already exists in the project: " + project.getName()));
			return msgs;
		}

		try {
			projectEnvironmentDiscoveryService.discoverSingleTarget(
					ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName), project, msgs);

			String newTarget = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
			targetService.saveTargetDataDictionary(newTarget, project, newDataDictionaryProperties);
			msgs.add(new Message(Severity.INFO, "Create Target Success.", "The project [" + projectName + "] has a new target named: "
					+ serverName + "." + environmentName + "." + applicationName + "."));
			return msgs;
		} catch (Exception e) {
			log.error("Error occurred saving the environment domain file: " + ExceptionHelper.stack2string(e));
			throw new RapidDeployException("Error occurred saving the environment domain file: "
					+ ExceptionHelper.stack2string(e), e);
		}
	}

	/**
	 * Applies a template's configuration files. The file whose absolute path equals the project's
	 * orchestration file is created, or updated when its content differs, while every other file
	 * is created only when absent. getConfigurationFiles must return a HashMap, or the cast throws
	 * ClassCastException. All streams are closed in the finally block even when a write fails part
	 * way.
	 */
	private void manageTemplate(IPluginTemplate template, Project project, List<Message> msgs)
			throws IOException, Exception {
		IPluginScm handler = CmHandlerFactory.getCmType(project);

		if (template != null) {
			HashMap<File, InputStream> files = null;
			try {
				files = (HashMap<File, InputStream>) template.getConfigurationFiles();

				File projectOrchestrationFile = new File(ProjectFilesHelper.getOrchestrationFilePath(project));
				for (Entry<File, InputStream> entry : files.entrySet()) {
					File key = entry.getKey();
					if (log.isDebugEnabled()) {
						log.debug("Handle file: " + key.getAbsolutePath() + " : "
								+ projectOrchestrationFile.getAbsolutePath());
					}
					// Only overwrite the orchestration file if it has been modified.
					if (key.getAbsolutePath().equals(projectOrchestrationFile.getAbsolutePath())) {
						createOrUpdateFileFromInputStream(project, entry.getValue(), msgs, handler, key);
					} else {
						createNewFileFromInputStream(project, entry.getValue(), msgs, handler, key);
					}
				}
			} finally {
				if (files != null) {
					for (Entry<File, InputStream> entry : files.entrySet()) {
						IOUtils.closeQuietly(entry.getValue());
					}
				}
			}
		}
	}

	/**
	 * Builds the target name from the three parts and throws RapidDeployException when the
	 * project's dictionary already has it. Callers turn that exception into an ERROR message.
	 */
	private void validateNewProjectEnvironment(String serverName, String environmentName, String applicationName, Project project) {
		String target = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(project);
		if (dictionary.hasTarget(target)) {
			log.warn("Cannot create/clone new target.  The target: " + serverName + "." + environmentName + "."
					+ applicationName + " already exists in the project: " + project.getName());
			throw new RapidDeployException("Cannot create/clone new target.  The target: " + serverName + "."
					+ environmentName + "." + applicationName + " already exists in the project: " + project.getName());
		}
	}

	/**
	 * Removes the matching deployment component from every project listed in the dictionary,
	 * adding this project to the list when absent so it is always handled, then removes the target
	 * from the dictionary file. Listed projects that the repository cannot find are logged and
	 * removed from the dictionary's in-memory project list. Any failure is rethrown as
	 * RapidDeployException.
	 */
	@Override
	public List<Message> deleteProjectEnvironment(String projectName, String serverName, String environmentName,
			String applicationName) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_ENV_DELETE, projectName, getEnvTypeName(environmentName, serverName));
		List<Message> msgs = new ArrayList<Message>();
		try {
			Project project = environmentValidationService.validateProject(projectName, false);
			final DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
			if (dictionary.hasNotProject(projectName)) {
				dictionary.addProject(projectName);
			}
			for (final Iterator<String> iterator = dictionary.getProjects().iterator(); iterator.hasNext();) {
				final String dictionaryProjectName = iterator.next();
				try {
					// The project already loaded for projectName is reused instead of being loaded
					// again.
					final Project dictionaryProject = 
							CS.equals(projectName, dictionaryProjectName) ? project : projectRepository.loadProjectByName(dictionaryProjectName);
					deleteProjectTarget(serverName, environmentName, applicationName, dictionaryProject);		
				} catch (EmptyResultDataAccessException e) {
					log.error(e.getMessage(), e);
					iterator.remove();
				}
			}
			deleteDictionaryTarget(project, serverName, environmentName, applicationName, msgs);

			msgs.add(new Message(Severity.INFO, "Success Deleting target", "Deleted target: " + serverName + "."
					+ environmentName + "." + applicationName + " from the project [" + projectName + "]."));
			return msgs;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException("Failed to Delete Target: " + serverName + "." + environmentName + "."
					+ applicationName, e);
		}

	}

	/**
	 * Finds the first deployment component matching the environment name, server display name and
	 * application name. It unlinks that component from the environment, project and deployable
	 * component, deletes it, and saves the environment and project. The deployable component is
	 * deleted when no deployment remains and saved otherwise. The break ends the loop right after
	 * the iterated list was modified, so at most one match is removed.
	 */
	private void deleteProjectTarget(String serverName, String environmentName, String applicationName, Project project) {
		for (DeploymentComponent deployment : project.getDeploymentComponents()) {
			Environment env = deployment.getEnvironment();
			DeployableComponent deployable = deployment.getDeployableComponent();
			if (env.getName().equals(environmentName) && env.getServer().getDisplayname().equals(serverName)
					&& deployable.getName().equals(applicationName)) {
				if (CollectionUtils.isNotEmpty(env.getDeploymentComponents())) {
					env.getDeploymentComponents().remove(deployment);
				}
				if (CollectionUtils.isNotEmpty(project.getDeploymentComponents())) {
					project.getDeploymentComponents().remove(deployment);
				}
				if (CollectionUtils.isNotEmpty(deployable.getDeploymentComponent())) {
					deployable.getDeploymentComponent().remove(deployment);
				}
				deploymentComponentRepository.delete(deployment);

				environmentRepository.save(env);
				projectRepository.save(project);

				if (CollectionUtils.isEmpty(deployable.getDeploymentComponent())) {
					deployableComponentRepository.delete(deployable);
				} else {
					deployableComponentRepository.save(deployable);
				}
				break;
			}
		}

	}

	/**
	 * Method will delete the target entries found in a data dictionary en masse when the user has specified that they
	 * want to delete the environment via the UI.
	 * 
	 * @param project
	 *            Project Object
	 * @param serverName
	 *            The server name
	 * @param environmentName
	 *            The environment name
	 * @param applicationName
	 *            The application name
	 * @param msgs
	 *            The list of messages
	 * @throws Exception
	 */
	private void deleteDictionaryTarget(Project project, String serverName, String environmentName, String applicationName,
			List<Message> msgs) throws Exception {
		IPluginScm handler = CmHandlerFactory.getCmType(project);
		File dictFile = ProjectFilesHelper.getDictionaryFile(project);
		// Without a dictionary file nothing is done and no message is added.
		if (dictFile.exists()) {
			handler.startCmOperation(dictFile, DEFAULT_CM_COMMENT);
			DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
			String target = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
			boolean deleted = false;
			// Every entry drops its value for the target, and the target itself is removed. The
			// file is written and checked in only when something was removed, while
			// completeCmOperation always follows startCmOperation.
			for (DictionaryEntry entry : dictionary.getEntries()) {
				if (entry.removeValue(target)) {
					deleted = true;
				}
			}
			if (dictionary.removeTarget(target)) {
				deleted = true;
			}
			if (deleted) {
				dictionary.writeFile();
				handler.checkin(dictFile, DEFAULT_CM_COMMENT);
				msgs.add(new Message(Severity.INFO, "Delete Target Dictionary Values",
						"INFO: All target values were removed from Data Dictionary successfuly."));
			}			
			handler.completeCmOperation(dictFile, DEFAULT_CM_COMMENT);
		}
	}

	/**
	 * Returns one INFO message per dictionary target, or a single INFO message when there are
	 * none.
	 */
	@Override
	public List<Message> listProjectEnvironments(String projectName) {
		Project project = environmentValidationService.validateProject(projectName, false);
		List<Message> msgs = new ArrayList<Message>();

		Collection<String> targets = ProjectFilesHelper.getDictionaryQuietly(project).getTargets();
		if (CollectionUtils.isNotEmpty(targets)) {
			for (String target : targets) {
				msgs.add(new Message(Severity.INFO, "Project [" + projectName + "] target", target));
			}
		} else {
			msgs.add(new Message(Severity.INFO, "Project [" + projectName + "]", "No targets defined for project."));
		}

		return msgs;
	}

	/**
	 * Passes the flag to projectRepository.findAll. Every returned project with an owner has that
	 * owner's groups set to null before the collection is returned.
	 */
	@Override
	public Collection<Project> findAll(boolean checkIsEnabled) {
		Collection<Project> projects = projectRepository.findAll(checkIsEnabled);
		for (Project project : projects) {
			boolean disabled = project != null
					& project.getOwner() != null;
			if (disabled) {
				project.getOwner().setGroups(null);
			}
		}

		return projects;
	}

	/**
	 * Loads by name, then optionally resolves the SCM handler, reads the orchestration, classpath,
	 * resource and dictionary files, and resolves the artifact handler. Failures only log a
	 * warning. Because the four reads share one try, a failing orchestration read also skips the
	 * classpath, resource and dictionary reads. Owner groups are set to null, as in findAll.
	 */
	@Override
	public Project loadProjectByName(String projectName, boolean readFiles, boolean loadScm, boolean loadArtifact) {
		Project project = projectRepository.loadProjectByName(projectName);
		
		if (loadScm || readFiles) {
			try { 
				CmHandlerFactory.getCmType(project);
				if (readFiles) {
					project.setOrchestration(readOrchestrationFile(new File(ProjectFilesHelper.getOrchestrationFilePath(project))));
					project.setClasspath(readClasspathFile(new File(ProjectFilesHelper.getClasspathFilePath(project))));
					project.setResourceList(readResourceFile(new File(ProjectFilesHelper.getResourcesFilePath(project))));
					ProjectFilesHelper.getDictionary(project);
				}
			} catch (Exception e) {
				log.warn("Error getting Change Management Handler plugin for project: " + projectName);
			}
		}
		
		if (loadArtifact) {
			try {
				ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
			} catch (Exception e) {
				log.warn("Error getting Artifact Repository Handler plugin for project: " + projectName);
			}
		}
		
		if (project.getOwner() != null) {
			project.getOwner().setGroups(null);
		}

		return project;
	}

	/**
	 * Sorts by name through a TreeSet. Two projects with equal names keep only the first one
	 * added, and a null name throws NullPointerException in compareTo. The result is an ArrayList
	 * in ascending name order.
	 */
	@Override
	public Collection<Project> sortProjects(Collection<Project> projects) {
		Collection<Project> sortedProjects = new TreeSet<Project>(new Comparator<Project>() {
			@Override
			public int compare(Project arg0, Project arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		sortedProjects.addAll(projects);

		return new ArrayList<Project>(sortedProjects);
	}

	@Override
	public Long countAllProjects() {
		return projectRepository.countAll();
	}

	/**
	 * Needs SECURITY_PROJ_GROUP_ASSIGN. Any failure, including a group that cannot be loaded,
	 * becomes one ERROR message.
	 */
	@Override
	public List<Message> addProjectToProjectGroup(String projectName, String projGroupName) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_ASSIGN);
		List<Message> msgs = new ArrayList<Message>();
		try {
			ProjectGroup projGroup = securityRepository.loadProjGroup(projGroupName);
			projGroup.getProjects().add(projectName);
			securityRepository.saveProjGroup(projGroup);
		} catch (Exception e) {
			log.error("Unable to add project to project group: " + projGroupName + ", ERROR: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Add Project to ProjectGroup",
					"ERROR: Unable to add project to project group: " + projGroupName));
		}
		return msgs;
	}

	/**
	 * Makes the project's group memberships match the given names in two passes: first removal
	 * from groups that are not listed, then addition to listed groups. A group is saved only when
	 * remove or add reports a change. Example: a member of G1 and G2 with enabled names [G2, G3]
	 * is removed from G1 and added to G3.
	 */
	@Override
	public List<Message> updateProjectGroups(String projectName, List<String> enabledProjectGroupNames) {
		checkCurrentUserAuthorization(Permissions.SECURITY_PROJ_GROUP_ASSIGN);
		List<Message> msgs = new ArrayList<Message>();
		try {
			for (ProjectGroup projGroup : securityRepository.findProjGroups(projectName)) {
				if (!enabledProjectGroupNames.contains(projGroup.getName())) {
					if (projGroup.getProjects().remove(projectName)) {
						securityRepository.saveProjGroup(projGroup);
					}					
				}
			}
			for (ProjectGroup projGroup : securityRepository.findProjGroups()) {
				if (enabledProjectGroupNames.contains(projGroup.getName())) {
					if (projGroup.getProjects().add(projectName)) {
						securityRepository.saveProjGroup(projGroup);
					}					
				}
			}
		} catch (Exception e) {
			log.error("Unable to update project groups in project [" + projectName + "], ERROR: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Update Project Groups",
					"ERROR: Unable to update project groupsin project [" + projectName + "]"));
		}
		return msgs;
	}

	/**
	 * Uses the given handler, or resolves one from the project. An IllegalArgumentException during
	 * resolution answers false; canManuallyCommitToScm and canManuallyResynchronise follow the
	 * same pattern.
	 */
	@Override
	public boolean canManuallyUpdateFromScm(Project project, IPluginScm scmHandler) {
		boolean result = false;
		try {
			result = canManuallyUpdateFromScm( scmHandler != null ? scmHandler : CmHandlerFactory.getCmType(project));
		} catch (IllegalArgumentException e) {}

		return result;
	}

	private boolean canManuallyUpdateFromScm(IPluginScm scmHandler) {
		return scmHandler != null ? scmHandler.canManuallyUpdateFromScm() : false;
	}

	/**
	 * Checks PROJECT_SCM, then runs the handler's update only when it allows manual updates. A
	 * runtime failure is recorded as an ERROR message instead of being thrown.
	 */
	@Override
	public List<Message> updateFromScm(Project project) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_SCM, project.getName(), null);
		List<Message> msgs = new ArrayList<Message>();
		IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
		if (canManuallyUpdateFromScm(scmHandler)) {
			try {
				scmHandler.updateFromScm();
			} catch (RuntimeException e) {
				msgs.add(new Message(Severity.ERROR, "updateFromScm", "Cannot manually update from SCM. ERROR: " + e.getMessage()));
			}
			msgs.add(new Message(Severity.INFO, "updateFromScm", "SCM for project [" + project.getName() + "] has been updated."));
		} else {
			msgs.add(new Message(Severity.WARNING, "updateFromScm", "Cannot manually update from SCM."));
		}
		return msgs;
	}

	@Override
	public boolean canManuallyCommitToScm(Project project, IPluginScm scmHandler) {
		boolean result = false;
		try {
			result = canManuallyCommitToScm( scmHandler != null ? scmHandler : CmHandlerFactory.getCmType(project));
		} catch (IllegalArgumentException e) {}
		return result;
	}

	private boolean canManuallyCommitToScm(IPluginScm scmHandler) {
		return scmHandler != null ? scmHandler.canManuallyCommitToScm() : false;
	}

	/**
	 * Same shape as updateFromScm, but asks whether manual commits are allowed and calls
	 * commitToScm on the handler.
	 */
	@Override
	public List<Message> commitToScm(Project project) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_SCM, project.getName(), null);
		List<Message> msgs = new ArrayList<Message>();
		IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
		if (canManuallyCommitToScm(scmHandler)) {
			try {
				scmHandler.commitToScm();
			} catch (RuntimeException e) {
				msgs.add(new Message(Severity.ERROR, "commitToScm", "Cannot manually commit to SCM. ERROR: " + e.getMessage()));
			}
			msgs.add(new Message(Severity.INFO, "commitToScm", "SCM for project [" + project.getName() + "] has been committed."));
		} else {
			msgs.add(new Message(Severity.WARNING, "commitToScm", "Cannot manually commit to SCM."));
		}
		return msgs;
	}

	@Override
	public boolean canManuallyResynchronise(Project project, IPluginScm scmHandler) {
		boolean result = false;
		try {
			result = canManuallyResynchronise( scmHandler != null ? scmHandler : CmHandlerFactory.getCmType(project));
		} catch (IllegalArgumentException e) {}
		return result;
	}

	private boolean canManuallyResynchronise(IPluginScm scmHandler) {
		return scmHandler != null ? scmHandler.canManuallyResynchronise() : false;
	}

	/**
	 * Same shape as updateFromScm, but asks whether manual resynchronisation is allowed and calls
	 * resynchronise on the handler.
	 */
	@Override
	public List<Message> resynchronise(Project project) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_SCM, project.getName(), null);
		List<Message> msgs = new ArrayList<Message>();
		IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
		if (canManuallyResynchronise(scmHandler)) {
			try {
				scmHandler.resynchronise();
			} catch (RuntimeException e) {
				msgs.add(new Message(Severity.ERROR, "resynchronise", "Cannot manually resynchronise the SCM. ERROR: " + e.getMessage()));
			}
			msgs.add(new Message(Severity.INFO, "resynchronise", "SCM for project [" + project.getName() + "] has been resynchronised."));
		} else {
			msgs.add(new Message(Severity.WARNING, "resynchronise", "Cannot manually resynchronise the SCM."));
		}
		return msgs;
	}

	/**
	 * Brings the classpath file in line with the project's classpath. Entries whose path no longer
	 * exists are removed with a WARNING, and task jars from the default or non-classpath set are
	 * added back. The file is rewritten through the SCM only when the serialized XML differs from
	 * the re-serialized file content, so pure formatting differences in the file do not count.
	 * Example: entries a.jar (missing) and b.jar leave only b.jar.
	 */
	@Override
	public List<Message> updateClasspathFile(Project project) throws RapidDeployException {
		List<Message> msgs = new ArrayList<Message>();
		String classpathFilePath = FilenameUtils.separatorsToUnix(ProjectFilesHelper.getClasspathFilePath(project));
		File classpathFile = new File(classpathFilePath);
		boolean hasChanged = false;
		// With no classpath in memory, the file is read when it exists and is readable. Otherwise
		// defaults are built, which also re-parses the orchestration into the project.
		if (project.getClasspath() == null) {
			if (classpathFile.exists() && classpathFile.canRead()) {
				project.setClasspath(readClasspathFile(classpathFile));
			} else {
				setDefaultProjectClasspath(project);
			}
		}
		for (Iterator<ClasspathEntry> iterator = project.getClasspath().getClasspathEntries().iterator(); iterator
				.hasNext();) {
			ClasspathEntry classpathEntry = iterator.next();
			if (!new File(classpathEntry.getPath()).exists()) {
				msgs.add(new Message(Severity.WARNING, "Updated classpath for project [" + project.getName() + "].",
						"Entry [" + classpathEntry.getPath()
								+ "] NOT found. It is removed from classpath."));
				// Removing through the iterator lets entries be dropped while the list is being
				// walked.
				iterator.remove();
			}
		}

		// An empty classpath falls back to Classpath.getDefaultClasspathJars; otherwise the
		// classpath's own non-classpath files are the candidates. A candidate is added only when
		// its path equals one of the project's task jar paths.
		ClasspathEntry[] projNonClassPathFiles =
				CollectionUtils.isEmpty(project.getClasspath().getClasspathEntries()) ? 
						Classpath.getDefaultClasspathJars(): 
						project.getClasspath().getNonClasspathFiles();

		if (projNonClassPathFiles != null && projNonClassPathFiles.length > 0) {
			List<String> taskJarPaths = ProjectFilesHelper.getTaskJarPaths(project);
			for (ClasspathEntry nonClasspathEntry : projNonClassPathFiles) {
				for (String taskJarPath : taskJarPaths) {
					// The break adds each candidate at most once, even if several task jar paths
					// are equal to it.
					if (taskJarPath.equals(nonClasspathEntry.getPath())) {
						project.getClasspath().getClasspathEntries().add(nonClasspathEntry);
						break;
					}
				}
			}
		}

		String classpathXml = ObjectToXMLFileWriter.objectToXml(project.getClasspath(), true);
		if (classpathFile.exists()) {
			String origClasspathXml = ObjectToXMLFileWriter.objectToXml(readClasspathFile(classpathFile), true);
			if (!origClasspathXml.equals(classpathXml)) {
				hasChanged = true;
			}
		} else {
			hasChanged = true;
		}
		if (hasChanged) {
			try {
				IPluginScm scmHandler = CmHandlerFactory.getCmType(project);

				scmHandler.startCmOperation(classpathFile, DEFAULT_CM_COMMENT);
				scmHandler.checkout(classpathFile, DEFAULT_CM_COMMENT);
				FileServices.setContents(classpathFile, classpathXml);
				scmHandler.checkin(classpathFile, DEFAULT_CM_COMMENT);
				scmHandler.completeCmOperation(classpathFile, DEFAULT_CM_COMMENT);
				msgs.add(new Message(Severity.INFO, "Updated classpath file for project [" + project.getName() + "].",
						"Updated classpath file [" + classpathFilePath + "] for project [" + project.getName() + "]."));
			} catch (Exception e) {
				log.error("Unable to update classpath file for project [" + project.getName() + "]");
				if (e instanceof RapidDeployException) {
					throw (RapidDeployException) e;
				}
				throw new RapidDeployException(e);
			}
		}

		return msgs;
	}
	
	/**
	 * Used after copying a project. For each project resource that also exists in the global list,
	 * its project scopes are replaced with the global ones plus this project. Unlike the public
	 * updateResourceFile, resources are not filtered by project reference before writing.
	 */
	private List<Message> recreateResourceFile(Project project) throws RapidDeployException {
		ResourceList resourceList = resourceService.getResourceList();
		ResourceList projectResourceList = getResourceList(project);
		for (Resource projectResource : projectResourceList.getResources()) {
			Resource resource = resourceList.getResourceByName(projectResource.getName());
			if (resource != null) {
				projectResource.getProjectResourceScopes().clear();
				projectResource.getProjectResourceScopes().addAll(resource.getProjectResourceScopes());
				projectResource.addProjectScope(project.getName());
			}	
		}
		return updateResourceFile(project, projectResourceList);
	}

	/**
	 * Removes from the project's cached resource list every resource that this project does not
	 * reference, then writes the file. The TreeSet requires Resource to be Comparable.
	 */
	@Override
	public List<Message> updateResourceFile(Project project) throws RapidDeployException {
		ResourceList resourceList = getResourceList(project);
		
		SortedSet<Resource> resToRemove = new TreeSet<>();
		for (Resource resource : resourceList.getResources()) {
			if (!resource.isReferencedByProject(project.getName())) {
				resToRemove.add(resource);
			}
		}
		
		if (!resToRemove.isEmpty()) {
			resourceList.getResources().removeAll(resToRemove);
		}
		
		return updateResourceFile(project, resourceList);
	}
	
	/**
	 * Writes the resource list when the file is missing or its serialized XML differs from the
	 * re-serialized file content, using the startCmOperation, checkout, checkin,
	 * completeCmOperation sequence. updateResourceReferences runs afterwards even when nothing was
	 * written, so the global list is still synchronised.
	 */
	private List<Message> updateResourceFile(Project project, ResourceList resourceList) {
		List<Message> msgs = new ArrayList<Message>();
		String resourceFilePath = FilenameUtils.separatorsToUnix(ProjectFilesHelper.getResourcesFilePath(project));
		File resourceFile = new File(resourceFilePath);
		boolean hasChanged = false;
		String resourceListXml = ObjectToXMLFileWriter.objectToXml(resourceList, true);
		
		if (resourceFile.exists()) {
			String origResourceListXml = ObjectToXMLFileWriter.objectToXml(readResourceFile(resourceFile), true);
			if (!origResourceListXml.equals(resourceListXml)) {
				hasChanged = true;
			}
		} else {
			hasChanged = true;
		}
		
		if (hasChanged) {
			try {
				IPluginScm scmHandler = CmHandlerFactory.getCmType(project);
				
				scmHandler.startCmOperation(resourceFile, DEFAULT_CM_COMMENT);
				scmHandler.checkout(resourceFile, DEFAULT_CM_COMMENT);
				FileServices.setContents(resourceFile, resourceListXml);
				scmHandler.checkin(resourceFile, DEFAULT_CM_COMMENT);
				scmHandler.completeCmOperation(resourceFile, DEFAULT_CM_COMMENT);
				msgs.add(new Message(Severity.INFO, "Updated resource file for project [" + project.getName() + "].",
						"Updated resource file [" + resourceFilePath + "] for project [" + project.getName() + "]."));
			} catch (Exception e) {
				log.error("Unable to update resource file for project [" + project.getName() + "]");
				if (e instanceof RapidDeployException) {
					throw (RapidDeployException) e;
				}
				throw new RapidDeployException(e);
			}
		}
		updateResourceReferences(msgs, project);
		return msgs;
	}
	
	/**
	 * Reads the project's packages info and saves it back.
	 * @param msgs a list of to add messages(log)
	 */
	private void savePackageInfoFile(Project project, List<Message> msgs) {
		try {
			// The package info is loaded and passed straight back to updatePackagesInfoList.
			// Failures are rethrown as RapidDeployException, wrapped when needed.
			PackageInfoList packageInfoList = ProjectFilesHelper.getPackagesInfo(project);
			ProjectFilesHelper.updatePackagesInfoList(project, packageInfoList);
			msgs.add(new Message(
					Severity.INFO, 
					"Packages information.", 
					"Packages information for project [" + project.getName() + "] was saved."));
		} catch (Exception e) {
			log.error("Unable to clean package info file for project [" + project.getName() + "]");
			if (e instanceof RapidDeployException) {
				throw (RapidDeployException) e;
			}
			throw new RapidDeployException(e);
		}
	}
	
	/**
	 * Synchronises the global resource list with the project's list. Global resources absent from
	 * the project list lose all references to the project, while those present gain its project
	 * scope. The global file is written once if anything changed, and an audit event is recorded
	 * for each changed resource.
	 */
	private void updateResourceReferences(List<Message> msgs, Project project) {
		ResourceList mainResourceList = resourceService.getResourceList();
		Set<Resource> updatedResources = new HashSet<>();
		boolean edited = false;
		if (project.getResourceList() == null) {
			project.setResourceList(
					readResourceFile(new File(
							ProjectFilesHelper.getResourcesFilePath(project))
							)
			);
		}
		for (Resource mainResource : mainResourceList.getResources()) {
			Resource projectResource = project.getResourceList().getResourceByName(mainResource.getName());
			if (projectResource == null) {
				if (mainResource.removeAllProjectReferences(project.getName())) {
					updatedResources.add(mainResource);
					edited = true;
				}
			} else {
				if (mainResource.addProjectScope(project.getName())) {
					updatedResources.add(mainResource);
					edited = true;
				}
			}			
		}
		if (edited) {
			mainResourceList.writeFile();
			for (Resource resource : updatedResources) {
				auditEvent(resource, Type.UPDATE, Status.COMPLETED, msgs);
			}
			msgs.add(new Message(
					Severity.INFO,
					"Updated rapiddeploy resources.",
					"Updated all resources for project references [" + project.getName() + "]."));
		}		
	}
	
	/**
	 * Rewrites every matching log category level in the project's log4j file to newLogLevel, after
	 * checking the permission chosen by the caller. A blank level, a missing file or no change
	 * (signalled by the helper's empty string) writes nothing.
	 */
	@Override
	public List<Message> updateProjectLogLevel(Project project, String newLogLevel, Permission permission) throws RapidDeployException {
		checkCurrentUserAuthorization(permission, project.getName(), null);
		List<Message> msgs = new ArrayList<Message>();
		if (StringUtils.isNotBlank(newLogLevel)) {
			File log4JFile = new File(ProjectFilesHelper.getLog4JFilePath(project));
			if (log4JFile.exists()) {
				String origContents = FileServices.readFileAsString(log4JFile);
				String newContents = updateAllJalviliaClassLogLevel(origContents, newLogLevel);
				if (false == newContents.equals("")) {
					try {
						IPluginScm scmHandler = CmHandlerFactory.getCmType(project);

						scmHandler.startCmOperation(log4JFile, DEFAULT_CM_COMMENT);
						scmHandler.checkout(log4JFile, DEFAULT_CM_COMMENT);
						FileServices.setContents(log4JFile, newContents);
						scmHandler.checkin(log4JFile, DEFAULT_CM_COMMENT);
						scmHandler.completeCmOperation(log4JFile, DEFAULT_CM_COMMENT);
						msgs.add(new Message(Severity.INFO, "Updated log file for project [" + project.getName()
								+ "] to log level [" + newLogLevel + "]."));
					} catch (Exception e) {
						log.error("Unable to update log file for project [" + project.getName() + "]");
						if (e instanceof RapidDeployException) {
							throw (RapidDeployException) e;
						}
						throw new RapidDeployException(e);
					}
				}
			}
		}
		return msgs;
	}

	/**
	 * Parses the provided text and returns instances of all class log level pairs with a package name
	 * that contain "com.jalvilia".  The result will be an empty list when no such occurences can be found.
	 * 
	 * @param content
	 * @return A list of jalvilia class log levels.  Empty, when there are none.
	 */
	protected List<String> retrieveAllOccurrencesOfJalviliaClassLogLevel(
			String content) {
		if (content == null || content.isEmpty())
			return new ArrayList<String>();

		List<String> occurrences = new ArrayList<String>();
		// Each find resumes after the previous match, and a match includes its trailing whitespace
		// or newline, or ends at the end of input. Example: a line made of the prefix, ".deploy",
		// "=INFO" and a newline yields that text including the newline.
		Pattern pattern = Pattern.compile(JALVILIA_LOG_LEVEL_REGEX);
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			occurrences.add(new String(content.substring(matcher.start(),
				matcher.end())));
		}
		return occurrences;
	}

	/**
	 * Given a jalvilia log level class, this method will attempt to update the
	 * log level to the desired new log level.
	 * 
	 * @param jalviliaLogLevelClass
	 * @return The updated log level, or "", when no updates have occurred.
	 */
	protected String updateJalviliaClassLogLevel(
			String jalviliaLogLevelClass, String newLogLevel) {
		boolean hasChanged = false;
		String logLevelClassToUpdate = new String(jalviliaLogLevelClass);
		// Uses plain substring replacement over the whole matched text, going level by level in
		// supportedLogLevels order and skipping the new level itself. Example: "...=WARN\n" with
		// DEBUG turns WARN into DEBUG and returns the new text. "...=DEBUG\n" with DEBUG changes
		// nothing and returns "".
		for (String oldLogLevel : supportedLogLevels) {
			if (!oldLogLevel.equals(newLogLevel)
					&& logLevelClassToUpdate.contains(oldLogLevel)) {
				logLevelClassToUpdate = logLevelClassToUpdate.replace(
						oldLogLevel, newLogLevel);
				hasChanged = true;
			}
		}
		return (hasChanged ? logLevelClassToUpdate : "");
	}

	/**
	 * Handles the updating of all occurrences of log level definitions within
	 * the supplied text.  A new string will be created containing the original
	 * text with all log level definitions updated to reflect the desired
	 * new log level.  Please note that this method will return an empty string
	 * when there is no definition found in the original string to be updated.
	 * 
	 * @param origContents - the original String, typically the entire
	 *		text of the contents of the log4J file.
	 * @param newLoglevel - The new log level that will be assigned to all definitions
	 *		found within the original test.
	 * @return The occurrence string containing all of the updates, or "", when
	 *		there are no definitions found in the original text.
	 */
	protected String updateAllJalviliaClassLogLevel(String origContents,
			String newLoglevel) {

		// Retrieve all of the instances of all of the jalvilia class log level
		// definitions.
		List<String> occurrences = retrieveAllOccurrencesOfJalviliaClassLogLevel(origContents);
		if (occurrences.size() == 0) {
			return "";
		}

		// Update every definition that needs it.
		boolean hasChanged = false;
		String contentCopy = new String(origContents);
		// String.replace swaps every copy of the matched text in the content. Identical lines are
		// therefore all updated on the first pass, and a later identical occurrence no longer
		// finds its text.
		for (String jalviliaLogLevelClass : occurrences) {
			String logLevelClassToUpdate = updateJalviliaClassLogLevel(
				jalviliaLogLevelClass, newLoglevel);
			if (false == logLevelClassToUpdate.equals("")) {
				contentCopy = contentCopy.replace(jalviliaLogLevelClass,
					logLevelClassToUpdate);
				hasChanged = true;
			}
		}
		return (hasChanged ? contentCopy : "");
	}

	
	/**
	 * Returns DEBUG unless the log4j file contains the exact category key searched below, with no
	 * suffix before "=". The value is the text after "=" up to the next comma, trimmed. Example:
	 * "=INFO, A1" gives INFO.
	 */
	@Override
	public String readProjectLogLevel(Project project) throws RapidDeployException {

		String log4jLevel = "DEBUG";

		if (project != null) {
			File log4JFile = new File(ProjectFilesHelper.getLog4JFilePath(project));
			if (log4JFile.exists()) {
				String origContents = FileServices.readFileAsString(log4JFile);
				if (StringUtils.isNotBlank(origContents) && origContents.contains("log4j.category.com.jalvilia="))
				{
					int index = origContents.indexOf("log4j.category.com.jalvilia=");
					String contents = origContents.substring(index);
					if (contents.contains(",")) {
						log4jLevel = contents.substring("log4j.category.com.jalvilia=".length(),
								contents.indexOf(",")).trim();
					} else {
						log4jLevel = contents.substring("log4j.category.com.jalvilia=".length()).trim();
					}
				}
			}
		}
		return log4jLevel;
	}

	/**
	 * Starts a CM operation over the whole project root after checking PROJECT_SCM. It is meant to
	 * be paired with completeCmOperation for the same project.
	 */
	@Override
	public List<Message> startCmOperation(String projectName) throws Exception {
		checkCurrentUserAuthorization(Permissions.PROJECT_SCM, projectName, null);
		Project project = environmentValidationService.validateProject(projectName, true);
		IPluginScm handler = CmHandlerFactory.getCmType(project);
		// The operation covers the project's root directory rather than a single file, with its
		// own literal comment.
		handler.startCmOperation(new File(handler.getRoot()), "via_RapidDeploy");
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.INFO, "startCmOperation", "SUCCESS: The project [" + project.getName()
				+ "] has started the CM Operation."));
		return msgs;
	}

	/**
	 * Completes the CM operation over the project root. The call is skipped silently when no
	 * handler is resolved.
	 */
	@Override
	public List<Message> completeCmOperation(String projectName) throws Exception {
		checkCurrentUserAuthorization(Permissions.PROJECT_SCM, projectName, null);
		Project project = environmentValidationService.validateProject(projectName, true);
		IPluginScm handler = CmHandlerFactory.getCmType(project);
		if (handler != null) {
			handler.completeCmOperation(new File(handler.getRoot()), "via_RapidDeploy");
		}
		List<Message> msgs = new ArrayList<Message>();
		msgs.add(new Message(Severity.INFO, "completeCmOperation", "SUCCESS: The project [" + project.getName()
				+ "] has completed the CM Operation."));
		return msgs;
	}

	/**
	 * JPQL query returning the name of every project.
	 */
	@Override
	public List<String> findAllProjectNames() {
		return projectRepository.queryForStringList(
			"select p.name from Project p", (Object[]) null);
	}

	/**
	 * Loads every project and keeps, in memory, those whose name appears in the group's project
	 * list.
	 */
	@Override
	public List<Project> findProjectsByProjectGroup(ProjectGroup projectGroup) {
		List<Project> projects = projectRepository.findAll();
		for (Iterator<Project> iterator = projects.iterator(); iterator.hasNext();) {
			Project project = iterator.next();
			boolean found = false;
			for (String projectName : projectGroup.getProjects()) {
				if (project.getName().equals(projectName)) {
					found = true;
					break;
				}
			}
			if (!found) {
				iterator.remove();
			}
		}
		return projects;
	}

	@Override
	protected JpaBase<Project> getEntityRepository() {
		return (JpaBase<Project>) projectRepository;
	}

	/**
	 * Loads the project with its files and both handlers, then exports it with an empty, non-null
	 * filter. In zipProject, a non-null filter makes updateDataDictionary keep only the listed
	 * targets.
	 */
	@Override
	public InputStream exportProject(String projectName) throws RapidDeployException {
		Project project = loadProjectByName(projectName, true, true, true);
		return exportProject(project, new ArrayList<String>());
	}

	/**
	 * Builds the zip in a temp file and returns a stream that deletes the file on close, so the
	 * caller must close it. Throwables other than RapidDeployException, errors included, are
	 * wrapped.
	 */
	@Override
	public InputStream exportProject(Project project, List<String> targetsFilter) throws RapidDeployException {
		try {
			File projectFile = File.createTempFile(project.getName(), ".zip");
			exportProject(project, targetsFilter, projectFile);
			return new DeleteOnCloseFileInputStream(projectFile);
		} catch (RapidDeployException e) {
			throw e;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * PROJECT_DOWNLOAD is checked here. backupProject below checks nothing and passes a null
	 * filter, which leaves the dictionary as it was copied.
	 */
	@Override
	public void exportProject(Project project, List<String> targetsFilter, File projectFile) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_DOWNLOAD, project.getName(), null);
		zipProject(project, targetsFilter, projectFile);
	}

	@Override
	public void backupProject(Project project, File projectBkpFile) throws RapidDeployException {
		zipProject(project, null, projectBkpFile);
	}

	/**
	 * Assembles the zip in four steps. Each SCM source is copied into a temp directory,
	 * project.xml is added from getProjectBundleAsXML and the folder is zipped. A filtered
	 * dictionary and a classpath file with paths turned into variables are then added. Any failure
	 * deletes the partial zip, and the temp directory is removed in every case.
	 */
	private void zipProject(Project project, List<String> targetsFilter, File projectFile) throws RapidDeployException {
		File projectXmlFile = null;
		File tempRoot = null;
		try {
			projectFile.delete();
			IPluginScm scm = CmHandlerFactory.getCmType(project);
			tempRoot = FileServices.createTempDirectory();
			String projRoot = scm.getRoot();
			// Source paths are relative to the SCM root and keep the same relative layout under
			// the temp directory.
			for (String sourceFile : scm.listSources()) {
				File srcFile = new File(projRoot + File.separator + sourceFile);
				File destFile = new File(tempRoot + File.separator + sourceFile);
				FileUtils.copyFile(srcFile, destFile);
			}
			// project.xml is the metadata entry that import looks for with readEntryFromZipFile.
			// It exists only in the temp copy, never in the project root.
			projectXmlFile = new File(tempRoot + File.separator + "project.xml");
			FileUtils.deleteQuietly(projectXmlFile);
			FileUtils.write(projectXmlFile, getProjectBundleAsXML(project, targetsFilter),
					Charset.defaultCharset());
			ZipArchiveFileHelper.zipFolder(tempRoot.getAbsolutePath(), new FileOutputStream(projectFile), false, false);

			updateDataDictionary(project, targetsFilter, projectFile);

			replaceClassPaths(project, projectFile);

		} catch (RapidDeployException e) {
			FileUtils.deleteQuietly(projectFile);
			throw e;
		} catch (Throwable e) {
			FileUtils.deleteQuietly(projectFile);
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		} finally {
			if (tempRoot != null) {
				try {
					FileUtils.deleteDirectory(tempRoot);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * A null filter leaves the zipped dictionary as copied. Otherwise every target not in the
	 * filter is removed, the dictionary is written into a temp directory, and that file is added
	 * to the zip. Example: targets a, b and c with filter [b] leave only b.
	 */
	private void updateDataDictionary(Project project, List<String> targetsFilter, File zipFile)
			throws IOException, FileNotFoundException {
		if (targetsFilter != null) {
			DataDictionary dictionary = ProjectFilesHelper.loadDictionaryQuietly(project);
			Collection<String> targetsToRemove = dictionary.getTargets();
			// targetsToRemove starts as all targets, and removeAll leaves only those not named in
			// the filter.
			targetsToRemove.removeAll(targetsFilter);
			for (String targetToRemove : targetsToRemove) {
				dictionary.removeTarget(targetToRemove);
			}

			File tempDir = FileServices.createTempDirectory();
			try {
				dictionary.setPathName(tempDir.getAbsolutePath());
				dictionary.writeFile();

				ZipArchiveFileHelper.addFilesToExistingZip(
						zipFile,
						new File[] { new File(dictionary.getFilePath()) }
				);
			} finally {
				FileServices.delete(tempDir, false);
			}
		}
	}

	/**
	 * Turns absolute paths in the classpath file into variables on a temp copy and adds that copy
	 * to the zip, leaving the project's own file unchanged. restoreClassPaths reverses this after
	 * import.
	 */
	private void replaceClassPaths(Project project, File zipFile) throws IOException, FileNotFoundException {
		File classpathFile = new File(ProjectFilesHelper.getClasspathFilePath(project));
		if (classpathFile.exists()) {
			File tempDir = FileServices.createTempDirectory();
			try {
				File tempClasspathFile = new File(tempDir.getAbsolutePath() + File.separator + classpathFile.getName());
				FileServices.stringToStream(
						ProjectFilesHelper.replacePathsToVariables(
								FileServices.streamToString(new FileInputStream(classpathFile))
						),
						new FileOutputStream(tempClasspathFile)
				);
				ZipArchiveFileHelper.addFilesToExistingZip(
						zipFile,
						new File[] { tempClasspathFile }
				);
			} finally {
				FileServices.delete(tempDir, false);
			}
		}
	}

	/**
	 * Wraps the project in an XmlProject and fills its servers, environments and resources.
	 */
	@Override
	public XmlProject getProjectBundle(Project loadedProject, List<String> targetsFilter) {
		XmlProject project = new XmlProject(loadedProject);
		backupEnvironments(loadedProject, project, targetsFilter);

		return project;
	}

	/**
	 * Paths in the bundle XML are replaced by variables; loadProjectXml applies the reverse
	 * replacement when reading it back.
	 */
	@Override
	public String getProjectBundleAsXML(Project loadedProject, List<String> targetsFilter) {
		XmlProject project = getProjectBundle(loadedProject, targetsFilter);
		return ProjectFilesHelper.replacePathsToVariables(ObjectToXMLFileWriter.objectToXml(project, true));
	}

	private void backupEnvironments(
			final Project loadedProject,
			final XmlProject project,
			final List<String> targetsFilter) {

		ResourceList resourceList = loadedProject.getResourceList();
		if ( resourceList != null && CollectionUtils.isNotEmpty(resourceList.getResources()) ) {
			for (Resource resource : resourceList.getResources()) {
				ResourceHandlerFactory.getResourcePluginImpl(resource);
			}
		}

		ResourceList resources = resourceService.getResourceList();
		// Each server node from NodeFileReader that still exists in the repository becomes an
		// XmlServer. It carries the environments that exist and the global resources scoped to
		// that server; nodes without a stored server are skipped.
		for (SelectableNode serverNode : NodeFileReader.listNodes(loadedProject, targetsFilter)) {
			if (serverNode != null
					&& serverRepository.validatebyName(serverNode.getSelectableNodeName(), false)) {

				XmlServer server = new XmlServer(serverRepository.findByName(serverNode.getSelectableNodeName()));
				if (CollectionUtils.isNotEmpty(serverNode.getChildren())) {
					for (SelectableNode envNode : serverNode.getChildren()) {
						if (envNode != null
								&& environmentRepository.validateByNameAndServerName(
								envNode.getSelectableNodeName(), serverNode.getSelectableNodeName(),
								false)) {

							XmlEnvironment environment = new XmlEnvironment(
									environmentRepository.loadEnvironmentByDisplayNameAndServerName(
											envNode.getSelectableNodeName(), serverNode.getSelectableNodeName()));
							server.getEnvironments().add(environment);
						}
					}
				}
				Set<Resource> serverResources = resources.getResourcesBy(
						new ServerResourceScope(serverNode.getSelectableNodeName())
				);
				if ( CollectionUtils.isNotEmpty(serverResources) ){
					for (Resource serverResource : serverResources) {
						server.getResources().add(
							new XmlResource(
									serverResource,
									ResourceHandlerFactory.getResourcePluginImpl(serverResource)
							)
						);
					}
				}
				project.getServers().add(server);
			}
		}
		// Project resources are added after all servers, each with its resource plugin
		// implementation.
		if ( loadedProject.getResourceList() != null
				&& CollectionUtils.isNotEmpty(loadedProject.getResourceList().getResources())) {
			for (Resource projectResource : loadedProject.getResourceList().getResources()) {
				if (projectResource != null) {
					project.getResources().add(
						new XmlResource(
								projectResource,
								ResourceHandlerFactory.getResourcePluginImpl(projectResource)
						)
					);
				}
			}
		}
	}

	/**
	 * With no default name and no migration plugin, a zip lacking project.xml throws.
	 */
	@Override
	public Project extractExportedProject(InputStream exportedProjectZipIS) throws RapidDeployException {
		return extractExportedProject(exportedProjectZipIS, null, null);
	}

	/**
	 * Reads project.xml from the zip to build an unsaved Project. When it is missing, a migration
	 * plugin with a non-blank default name produces a minimal project instead; otherwise an
	 * exception is thrown. The entry stream is closed in every case.
	 */
	@Override
	public Project extractExportedProject(
			final InputStream exportedProjectZipIS,
			final String defaultProjectName,
			final IPluginProjectMigration migrationPlugin) throws RapidDeployException {
		InputStream projectFileIS = null;
		try {
			projectFileIS = ZipArchiveFileHelper.readEntryFromZipFile(exportedProjectZipIS, "project.xml");
			if ( projectFileIS != null ) {
				return extractExportedProject(loadProjectXml(projectFileIS));
			} else if ( migrationPlugin != null && StringUtils.isNotBlank(defaultProjectName) ) {
				return createDefaultMigrationProject(defaultProjectName, migrationPlugin);
			} else {
				throw new RapidDeployException("Project metadata file not FOUND on project package!");
			}
		} catch (RapidDeployException e) {
			throw e;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(projectFileIS);
		}
	}

	/**
	 * Builds an enabled, unsaved project owned by the current user. It uses the global log
	 * directory and the configured default orchestration file name.
	 */
	private Project createDefaultMigrationProject(String defaultProjectName, IPluginProjectMigration migrationPlugin) {
		Project project = new Project();
		project.setName(defaultProjectName);
		project.setDescription("Project " + defaultProjectName + " migrated by " + migrationPlugin.getPluginName() + " plugin.");
		project.setOwner(loadCurrentUser());
		project.setLogDirectory(FilenameUtils.separatorsToUnix(globalConfig.getDeploymentLogDirectory()));
		project.setOrchestrationFileName(DEFAULT_ORCHESTRATION_FILE);
		project.setSelectedMigrationPluginName(migrationPlugin.getPluginName());
		project.setEnabled(true);
		return project;
	}

	/**
	 * Builds an unsaved Project from the bundle. An owner not found by username falls back to the
	 * current user, and the plugin data goes into a new PluginDataSet before
	 * migrationService.updateProject processes the project.
	 */
	private Project extractExportedProject(XmlProject xmlProject) throws RapidDeployException {
		try {
			final Project project = new Project();
			project.setName(xmlProject.getName());
			project.setDescription(xmlProject.getDescription());
			try {
				project.setOwner(userDetailRepository.loadUserDetailByUsername(xmlProject.getOwner(), false));
			} catch (UsernameNotFoundException e) {
				project.setOwner(loadCurrentUser());
			}
			project.setLogDirectory(xmlProject.getLogDirectory());
			project.setOrchestrationFileName(xmlProject.getOrchestrationFileName());
			project.setEnabled(xmlProject.isEnabled());
			project.setPluginDataSet(new PluginDataSet());
			project.getPluginDataSet().setPluginData(xmlProject.getPluginData());

			migrationService.updateProject(project, true, false);

			return project;
		} catch (RapidDeployException e) {
			throw e;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * Variables are turned back into paths before unmarshalling, undoing getProjectBundleAsXML.
	 */
	private XmlProject loadProjectXml(InputStream projectFileIS) throws XMLToObjectException, IOException {
		return XMLFileToObjectReader.xmlToObject(
				XmlProject.class,
				ProjectFilesHelper.replaceVariablesToPaths(FileServices.streamToString(projectFileIS)),
				true
		);
	}

	/**
	 * Rewrites the classpath file in place, with variables turned back into paths. Java evaluates
	 * arguments left to right, so the content is read completely before new FileOutputStream
	 * truncates the file.
	 */
	private void restoreClassPaths(Project project) throws FileNotFoundException, IOException {
		File classpathFile = new File(ProjectFilesHelper.getClasspathFilePath(project));
		if (classpathFile.exists()) {
			FileServices.stringToStream(
					ProjectFilesHelper.replaceVariablesToPaths(
							FileServices.streamToString(new FileInputStream(classpathFile))
					),
					new FileOutputStream(classpathFile)
			);
		}
	}

	/**
	 * Opens the file twice, because the first stream is consumed while reading project.xml and
	 * restoreProject needs the whole zip again.
	 */
	@Override
	public List<Message> importProject(File projectFile) throws RapidDeployException {
		try {
			Project project = extractExportedProject(new FileInputStream(projectFile));
			return importProject(project, new FileInputStream(projectFile));
		} catch (RapidDeployException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			throw new RapidDeployException("ERROR: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks PROJECT_UPLOAD and collects the import's log output as messages through
	 * MessageListLog.
	 */
	@Override
	public List<Message> importProject(Project project, InputStream exportedProjectZipIS) throws RapidDeployException {
		checkCurrentUserAuthorization(Permissions.PROJECT_UPLOAD);
		List<Message> msgs = new ArrayList<Message>();
		importProject(project, exportedProjectZipIS, new MessageListLog("Import Project", msgs));
		return msgs;
	}

	/**
	 * Here log is the RapidDeployLog parameter, which hides the static class logger. Passing null
	 * as the bundle makes restoreProject read project.xml from the unzipped root.
	 */
	@Override
	public void importProject(Project project, InputStream exportedProjectZipIS, RapidDeployLog log)
			throws RapidDeployException {
		try {
			importProject(null, project, exportedProjectZipIS, log);
		} catch (RapidDeployException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			throw new RapidDeployException("ERROR: " + e.getMessage(), e);
		}
	}

	/**
	 * If a project with the bundle's name exists, its fields are updated from the bundle and it is
	 * saved without touching any files. Only when the repository finds no such project is the full
	 * import run, with a project built from the bundle.
	 */
	@Override
	public void importProject(XmlProject xmlProject, InputStream exportedProjectZipIS, RapidDeployLog log)
			throws RapidDeployException {
		try {
			Project loadedProject = projectRepository.loadProjectByName(xmlProject.getName());
			loadedProject.setName(xmlProject.getName());
			loadedProject.setDescription(xmlProject.getDescription());
			try {
				loadedProject.setOwner(userDetailRepository.loadUserDetailByUsername(xmlProject.getOwner(), false));
			} catch (UsernameNotFoundException e) {
				loadedProject.setOwner(loadCurrentUser());
			}
			loadedProject.setLogDirectory(xmlProject.getLogDirectory());
			loadedProject.setEnabled(xmlProject.isEnabled());
			loadedProject.setPluginDataSet(new PluginDataSet());
			loadedProject.getPluginDataSet().setPluginData(xmlProject.getPluginData());

			migrationService.updateProject(loadedProject, true, false);

			projectRepository.save(loadedProject);
		} catch (EmptyResultDataAccessException e) {
			importProject(
					xmlProject,
					extractExportedProject(xmlProject),
					exportedProjectZipIS,
					log
			);
		}
	}

	/**
	 * Validation errors are logged and stop the import. With the default SCM selected, directories
	 * are created and the zip is restored; other SCM types pull their files with updateFromScm.
	 * The orchestration, classpath and resource files are then rewritten, followed by dictionary
	 * registration, blueprint data, the insert and target discovery. As above, log is the
	 * RapidDeployLog parameter.
	 */
	private void importProject(
			final XmlProject xmlProject,
			final Project project,
			final InputStream exportedProjectZipIS,
			final RapidDeployLog log) throws RapidDeployException {
		List<Message> validationMsgs = validateProject(project, "Import Project");
		log.logMessages(validationMsgs);
		if (!validationMsgs.isEmpty()) {
			return;
		}
		File projectRoot = null;
		boolean projectRootAlreadyExist = true;
		try {
			projectRepository.checkProjectName(project.getName());

			if (StringUtils.isBlank(project.getLogDirectory())) {
				project.setLogDirectory(FilenameUtils.separatorsToUnix(globalConfig.getDeploymentLogDirectory()));
				log.warn("Setting default directory - The project log directory was not set, using default directory: "
						+ project.getLogDirectory() + ".");
			}

			IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
			projectRoot = new File(FilenameUtils.separatorsToUnix(cmHandler.getRoot()));
			projectRootAlreadyExist = projectRoot.exists();
			IPluginArtifact artifactHandler = ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project);
			if (cmHandler.isDefaultSelected()) {
				cmHandler.createDirectories();
				List<Message> restoreMsgs = restoreProject(xmlProject, project, exportedProjectZipIS);
				log.logMessages(restoreMsgs);
				// Restore errors stop the import before the record is inserted and remove a root
				// this call created.
				if (hasAnyErrorMessage(restoreMsgs)) {
					cleanUpProjectRoot(log, projectRoot, projectRootAlreadyExist);
					return;
				}
			} else {
				cmHandler.updateFromScm();
			}
			reloadOrchestrationFile(project);
			// The throwaway list discards the messages from saveOrchestrationChanges, which
			// rewrites the file only when the renumbered XML differs.
			saveOrchestrationChanges(project, new ArrayList<Message>());
			artifactHandler.mkDirs();
			log.logMessages(updateClasspathFile(project));
			log.logMessages(updateResourceFile(project));

			// Register the project in the data dictionary file, if present.
			DataDictionary dictionary = addDictionaryProjectReference(project);

			if (project.getBlueprintData() != null) {
				saveBlueprintData(project);
			}

			if (project.getPluginDataSet() != null) {
				project.getPluginDataSet().setId(null);
			}

			if (project.getOwner() == null) {
				project.setOwner(loadCurrentUser());
			}

			projectRepository.insert(project);
			log.info("The target project [" + project.getName() + "] has been created.");

			if (dictionary.hasTargets()) {
				log.logMessages(projectEnvironmentDiscoveryService.discoverByProject(project, true));
			}

		} catch (UniqueNameException e) {
			log.error("The target project: " + project.getName() + " already exists.");
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			cleanUpProjectRoot(log, projectRoot, projectRootAlreadyExist);
			throw new RapidDeployException("ERROR: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the blueprint data when the file is absent or writable; an existing read-only file is
	 * left alone.
	 */
	private void saveBlueprintData(final Project project) throws IOException {
		File blueprintDataFile = new File(ProjectFilesHelper.getBlueprintDataFilePath(project));
		if (!blueprintDataFile.exists() || blueprintDataFile.canWrite()) {
			ObjectToXMLFileWriter.objectToXml(
					project.getBlueprintData(),
					blueprintDataFile,
					true, null,
					false
			);
		}
	}

	/**
	 * Deletes the root only when it did not exist before the operation began, logging the deletion
	 * to the given log.
	 */
	public void cleanUpProjectRoot(RapidDeployLog log, File projectRoot, boolean projectRootAlreadyExist) {
		if (!projectRootAlreadyExist) {
			log.error("After Error, deleting project directory: [" + projectRoot + "].");
			FileUtils.deleteQuietly(projectRoot);
		}
	}

	/**
	 * Unzips the bundle into the SCM root without overwriting and runs a migration plugin if the
	 * project has one. It restores classpath paths, then project resources, servers, their
	 * environments and server resources from the bundle. Package info is emptied or created, and
	 * project.xml is removed from the root.
	 */
	private List<Message> restoreProject(
			final XmlProject xmlProject,
			final Project project,
			final InputStream exportedProjectZipIS) throws Exception {

		List<Message> msgs = new ArrayList<Message>();
		IPluginScm cmHandler = CmHandlerFactory.getCmType(project);
		// A false result is reported as a WARNING that some files could not be restored because
		// they already exist.
		if (!ZipArchiveFileHelper.unZipFile(exportedProjectZipIS, cmHandler.getRoot(), false)) {
			msgs.add(new Message(Severity.WARNING, "Restore Project", "Some files from project ["
					+ project.getName() + "] cannot be restored due to they already exist."));
		}

		IPluginProjectMigration migrationPlugin = ProjectMigrationHandlerFactory.getMigrationType(project);
		if (migrationPlugin != null) {
			msgs.addAll(migrationPlugin.doMigration());
			// Migration errors return at once, before any server or resource is restored.
			if (hasAnyErrorMessage(msgs)) {
				return msgs;
			}
		}

		restoreClassPaths(project);

		File projectXmlFile = new File(cmHandler.getRoot() + File.separator + "project.xml");
		XmlProject localXmlProject = xmlProject;
		if (localXmlProject == null) {
			localXmlProject = loadProjectXml(new FileInputStream(projectXmlFile));
			if (localXmlProject == null) {
				throw new RapidDeployException("Project metadata file not FOUND or CANNOT be loaded!");
			}
		}
		restoreProjectResources(project, localXmlProject, msgs);
		for (XmlServer xmlServer : localXmlProject.getServers()) {
			Server server = serverService.restoreServer(xmlServer, msgs);
			for (XmlEnvironment xmlEnvironment : xmlServer.getEnvironments()) {
				environmentService.restoreEnvironment(xmlServer, server, xmlEnvironment, msgs);
			}
			restoreServerResources(xmlServer, msgs);
		}
		//clear packages info.
		try {
			// If the package info cannot be loaded, a new one is created in its place.
			PackageInfoList packageInfoList = PackageInfoList.load(cmHandler.getRoot());
			packageInfoList.getPackagesInfo().clear();
			packageInfoList.writeFile();
		} catch (RapidDeployException e) {
			PackageInfoList.createNew(cmHandler.getRoot());
		}
		
		// project.xml is deleted so that it does not remain among the project's files.
		projectXmlFile.delete();

		return msgs;
	}

	private void restoreServerResources(XmlServer xmlServer, List<Message> msgs) throws FileNotFoundException,
			IOException {
		ResourceList resourceList = resourceService.getResourceList();
		for (XmlResource xmlResource : xmlServer.getResources()) {
			restoreResource(resourceList, xmlResource, xmlServer, msgs);
		}
	}

	/**
	 * The bundle takes the importing project's name, so restored resources are scoped to that
	 * project. Example: a bundle exported from project A and imported as B scopes its resources to
	 * B. The project's resource list is emptied and then rebuilt from the bundle.
	 */
	private void restoreProjectResources(Project project, XmlProject xmlProject, List<Message> msgs)
			throws FileNotFoundException, IOException {
		if ( ! CS.equals(project.getName(), xmlProject.getName()) ) {
			xmlProject.setName(project.getName());
		}
		if (project.getResourceList() == null) {
			project.setResourceList(
					readResourceFile(new File(ProjectFilesHelper.getResourcesFilePath(project))));
		}

		project.getResourceList().getResources().clear();
		ResourceList resourceList = resourceService.getResourceList();

		for (XmlResource xmlResource : xmlProject.getResources()) {
			Resource projectResource = restoreResource(resourceList, xmlResource, xmlProject, msgs);
			if ( projectResource != null ) {
				project.getResourceList().addResource(projectResource);
			}
		}
	}

	/**
	 * Looks the resource up by name in the global list. A new one is restored through
	 * resourceService, scoped to the project name or server display name, added and written. An
	 * existing one only gains the scope and is rewritten if that changed it. Returns null when the
	 * list is null or the restore yields nothing.
	 */
	private Resource restoreResource(ResourceList resourceList, XmlResource xmlResource, Object resourceScope,
	                                 List<Message> msgs) {
		Resource resource = null;
		if (resourceList != null) {
			resource = resourceList.getResourceByName(xmlResource.getName());
			if (resource == null) {
				resource = resourceService.restoreResource(xmlResource, msgs);
				if (resource != null) {
					if (resourceScope instanceof XmlProject) {
						resource.addProjectScope(((XmlProject) resourceScope).getName());
					}
					if (resourceScope instanceof XmlServer) {
						resource.addServerScope(((XmlServer) resourceScope).getDisplayname());
					}
					if (resourceList.addResource(resource)) {
						resourceList.writeFile();
						msgs
								.add(new Message(Severity.INFO, "Create Resource",
										"Created a new resource named [" + resource.getName() + "]"));
					} else {
						msgs
								.add(new Message(Severity.WARNING, "Create Resource",
										"Failed to create a new resource named [" + resource.getName() + "]"));
					}
				}
			} else {
				boolean updated = false;
				if (resourceScope instanceof XmlProject) {
					String projectName = ((XmlProject) resourceScope).getName();
					if (resource.addProjectScope(projectName)) {
						updated = true;
					}
				}
				if (resourceScope instanceof XmlServer) {
					String serverDisplayName = ((XmlServer) resourceScope).getDisplayname();
					if (resource.addServerScope(serverDisplayName)) {
						updated = true;
					}
				}
				if (updated) {
					if (resourceList.replaceResource(resource)) {
						resourceList.writeFile();
						msgs.add(new Message(Severity.INFO, "Save Resource", "Save the resource named ["
								+ resource.getName() + "]"));
					} else {
						msgs.add(new Message(Severity.WARNING, "Save Resource", "Failed to save resource named ["
								+ resource.getName() + "]"));
					}
				}
			}

		}
		return resource;
	}

	/**
	 * Indexes the latest deployments by project, node, environment and application. It then groups
	 * every project's deployment components into project, server display name, hostname,
	 * environment and application names before building the tree. A server without hostnames still
	 * gets an empty entry, so it appears with no children.
	 */
	@Override
	public ViewNode buildProjectsTreeView(String rootNodeLabel, Collection<JobRequest> latestDeployments, ViewFilter filter) {
		Map<String, JobRequest> requestsMap = new HashMap<>();
		for (JobRequest request : latestDeployments) {
			requestsMap.put(
					getRequestKey(JobRequest.getProjectName(request),
							JobRequest.getNodeName(request),
							JobRequest.getEnvironmentName(request),
							JobRequest.getApplicationName(request)),
					request
			);
		}

		// Nested map levels are created on first use. An application name may appear more than
		// once in a list, and createProjectsNode merges repeats through getChild.
		Map<String, Map<String, Map<String, Map<String, List<String>>>>> projectsMap = new HashMap<>();
		for (Project project : projectRepository.findAllProjects4HierarchyView()) {
			if ( project != null && StringUtils.isNotBlank(project.getName()) ) {
				Map<String, Map<String, Map<String, List<String>>>> serversMap = projectsMap.get(project.getName());
				if ( serversMap == null ) {
					serversMap = new HashMap<>();
					projectsMap.put(project.getName(), serversMap);
				}

				for (DeploymentComponent component : project.getDeploymentComponents()) {
					Environment environment = component.getEnvironment();
					Server server = environment != null ? environment.getServer() : null;
					if ( server != null && StringUtils.isNotBlank(server.getDisplayname()) ) {
						Map<String, Map<String, List<String>>> hostnamesMap = serversMap.get(server.getDisplayname());
						if ( hostnamesMap == null ) {
							hostnamesMap = new HashMap<>();
							serversMap.put(server.getDisplayname(), hostnamesMap);
						}

						// Each hostname gets its own copy of the environment and application
						// branches, so a server with two hostnames lists its applications under
						// both.
						if ( CollectionUtils.isNotEmpty(server.getHostnames()) ) {
							for (String hostname : server.getHostnames()) {
								if ( StringUtils.isNotBlank(hostname) ) {
									Map<String, List<String>> environmentsMap = hostnamesMap.get(hostname);
									if ( environmentsMap == null ) {
										environmentsMap = new HashMap<>();
										hostnamesMap.put(hostname, environmentsMap);
									}

									if ( environment != null && StringUtils.isNotBlank(environment.getName()) ) {
										List<String> applicationsList = environmentsMap.get(environment.getName());
										if ( applicationsList == null ) {
											applicationsList = new ArrayList<>();
											environmentsMap.put(environment.getName(), applicationsList);
										}

										DeployableComponent application = component.getDeployableComponent();
										if ( application != null && StringUtils.isNotBlank(application.getName()) ) {
											applicationsList.add(application.getName());
										}
									}
								}
							}
						}
					}
				}
			}
		}

		ViewNode serversNode = createProjectsNode(rootNodeLabel, filter, requestsMap, projectsMap);

		return serversNode;
	}

	/**
	 * Builds one ViewNode level per map level, skipping any name the filter rejects at that level.
	 * Labels are shortened to 20 characters by StringUtils.abbreviate, so a 25-character name
	 * shows 17 characters plus "...", while the full name stays as the node key. A version leaf is
	 * added only when a latest deployment exists for that exact combination and its version passes
	 * the filter.
	 */
	private ViewNode createProjectsNode(
			final String rootNodeLabel,
			final ViewFilter filter,
			final Map<String, JobRequest> requestsMap,
			final Map<String, Map<String, Map<String, Map<String, List<String>>>>> projectsMap) {
		ViewNode prjsNode = new ViewNode(rootNodeLabel, rootNodeLabel);
		if ( CollectionUtils.isNotEmpty(projectsMap.entrySet()) ) {
			for (Entry<String, Map<String, Map<String, Map<String, List<String>>>>> projectEntry : projectsMap.entrySet()) {
				String projectName = projectEntry.getKey();
				if (filter.isProjectNameFiltered(projectName)) {
					continue;
				}
				ViewNode prjNode = prjsNode.getChild(projectName);
				if ( prjNode == null ) {
					prjNode = new ViewNode(projectName, projectName);
					prjsNode.add(prjNode);
				}
				if ( projectEntry.getValue() != null && CollectionUtils.isNotEmpty(projectEntry.getValue().entrySet()) ) {
					for (Entry<String, Map<String, Map<String, List<String>>>> serverEntry : projectEntry.getValue().entrySet()) {
						String displayname = serverEntry.getKey();
						if (filter.isServerDisplayNameFiltered(displayname)) {
							continue;
						}
						ViewNode srvNode = prjNode.getChild(displayname);
						if ( srvNode == null ) {
							srvNode = new ViewNode(StringUtils.abbreviate(displayname, 20), displayname);
							prjNode.add(srvNode);
						}
						if ( serverEntry.getValue() != null && CollectionUtils.isNotEmpty(serverEntry.getValue().entrySet()) ) {
							for (Entry<String, Map<String, List<String>>> hostnameEntry : serverEntry.getValue().entrySet()) {
								String hostname = hostnameEntry.getKey();
								if (filter.isServerHostNameFiltered(hostname)) {
									continue;
								}
								ViewNode hostnameNode = srvNode.getChild(hostname);
								if ( hostnameNode == null ) {
									hostnameNode = new ViewNode(StringUtils.abbreviate(hostname, 20), hostname);
									srvNode.add(hostnameNode);
								}
								if ( hostnameEntry.getValue() != null && CollectionUtils.isNotEmpty(hostnameEntry.getValue().entrySet()) ) {
									for (Entry<String, List<String>> environmentEntry : hostnameEntry.getValue().entrySet()) {
										String environmentName = environmentEntry.getKey();
										if (filter.isEnvironmentNameFiltered(environmentName)) {
											continue;
										}
										ViewNode envNode = hostnameNode.getChild(environmentName);
										if ( envNode == null ) {
											envNode = new ViewNode(StringUtils.abbreviate(environmentName, 20), environmentName);
											hostnameNode.add(envNode);
										}
										List<String> applicationNames = environmentEntry.getValue();
										if ( CollectionUtils.isNotEmpty(applicationNames) ) {
											for (String applicationName : applicationNames) {
												if (filter.isApplicationNameFiltered(applicationName)) {
													continue;
												}
												ViewNode appNode = envNode.getChild(applicationName);
												if ( appNode == null ) {
													appNode = new ViewNode(StringUtils.abbreviate(applicationName, 20), applicationName);
													envNode.add(appNode);
												}
												// The lookup key must match the one built from
												// JobRequest.getNodeName, so the node name is
												// rebuilt from the display name and hostname with
												// JobRequest.createNodeName.
												JobRequest request = requestsMap.get(
														getRequestKey(
																projectName,
																JobRequest.createNodeName(displayname, hostname),
																environmentName,
																applicationName
														)
												);
												if ( request != null ) {
													String version = JobRequest.getVersion(request);
													if (filter.isVersionFiltered(version)) {
														continue;
													}
													appNode.add(
															new ViewNode(
																	version,
																	"Version: " + version
																			+ " - Deployed by " + request.getUserName()
																			+ " on " + request.getStartDate(),
																	true,
																	true
															)
													);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return prjsNode;
	}

	/**
	 * Joins the four parts with underscores; for example, p, n, e and a give "p_n_e_a".
	 */
	private String getRequestKey(final String projectName, final String nodeName, final String environmentName, final String applicationName) {
		return projectName + "_" + nodeName + "_" + environmentName + "_" + applicationName;
	}

	/**
	 * Passes the names to the repository in the order application, project, environment, server,
	 * which differs from this method's parameter order.
	 */
	@Override
	public DeploymentComponent loadDeploymentComponent(
			final String projectName,
			final String serverName,
			final String environmentName,
			final String applicationName) {
		return deploymentComponentRepository.loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(
				applicationName,
				projectName,
				environmentName,
				serverName
		);
	}

	/**
	 * Flips the enabled flag and saves the project. Because the permission check sits inside the
	 * try, an exception from it also comes back as an ERROR message rather than being thrown.
	 */
	@Override
	public List<Message> enableDisableProject(String name) {
		List<Message> msgs = new ArrayList<>();
		try {
			checkCurrentUserAuthorization(Permissions.PROJECT_SAVE_CHANGES, name, null);

			Project project = projectRepository.findById(name);
			project.setEnabled(! project.isEnabled());
			projectRepository.save(project);

			msgs.add(new Message(Severity.INFO, "Update Project",
					"SUCCESS: The Project [" + project.getName()
							+ "] has been " + (project.isEnabled() ? "enabled" : "disabled") + "."));
		} catch (Exception e) {
			msgs.add(new Message(Severity.ERROR, "Update Project", "ERROR: " + e.getMessage()));
		}

		return msgs;
	}

	/**
	 * Loads the project by name and delegates to JobLateConfigHelper. An IOException is rethrown
	 * as RapidDeployException.
	 */
	@Override
	public List<EnvironmentProperty> loadLateProperties(String projectName, String targetName) {
		try {
			Project project = projectRepository.loadProjectByName(projectName);
			return JobLateConfigHelper.loadLateProperties(project, targetName);
		} catch (IOException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}
	
}
