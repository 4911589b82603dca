/*
 * Manages deployment environments (called installations in user messages) on top of injected
 * repositories. Create, update, delete and enable/disable check the current user's permissions and
 * report outcomes as Message lists instead of throwing for expected failures. Every loader except
 * findEnabledByServerNames and findAvailableEnvironments fills a blank snapshot path from
 * GlobalConfig, and most also resolve the EnvType through fetchEnvType. Snapshot zips are listed
 * and deleted from that path. The remaining paths turn JobRequest history into an
 * environment/version tree and recreate environments from XmlEnvironment backups, inserting or
 * updating as needed.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironment;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Registered as the bean "environmentService"; AbstractLazyModelService reaches the persistence
 * layer through getEntityRepository.
 */
@Named("environmentService")
public class EnvironmentServiceImpl extends AbstractLazyModelService<Environment> implements EnvironmentService {

	/**
	 * Only fetchEnvType writes here; the RapidDeployLog parameter of the public restoreEnvironment
	 * shadows this name inside that method.
	 */
	private static final Log log = LogFactory.getLog(EnvironmentServiceImpl.class);

	@Inject
	private EnvironmentValidationService environmentValidationService;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private DeploymentComponentRepository deploymentComponentRepository;

	@Inject
	private SecurityRepository securityRepository;
	
	/**
	 * Used only by getProjects to turn project names into Project entities.
	 */
	@Inject
	protected ProjectRepository projectRepository;
	
	@Inject
	private UserDetailRepository userDetailRepository;

	@Inject
	private GlobalConfig globalConfig;

	@Override
	public List<Message> createEnvironment(Environment environment) {
		// Permission checks come before any validation or lookup.
		checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_ADD);
		// The extra type permission is asked only for a new environment with a non-default type.
		// This reads getEnvType(), while the defaulting further down keys on getEnvTypeName(), so
		// the incoming object must already carry a non-null EnvType here.
		if (environment.getId() == null && !environment.getEnvType().equals(EnvType.DEFAULT)) {
			checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_TYPE);
		}

		List<Message> msgs = new ArrayList<Message>();
		try {
			// A rejected name yields a single ERROR message and nothing else is checked.
			ResourceNameValidator.validate(environment.getName());
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, "Create Installation", "ERROR: " + e.getMessage()));
			return msgs;
		}

		// validateAndLoadEnvironment returns null for any lookup failure, so a non-null result
		// means the name is already taken on that server display name.
		Environment existingEnvironment = validateAndLoadEnvironment(environment.getName(),
				environment.getServerDisplayName(), false);
		if (existingEnvironment != null) {
			// The conflict text reads the server from the incoming object, so callers are expected
			// to have set it.
			msgs.add(new Message(Severity.ERROR, "Name Conflict",
							"WARNING: The installation: " + environment.getName() + " on server: " + environment.getServer().getDisplayname()
									+ " already exists."));
			return msgs;
		}

		// The server is looked up by hostname as its id, while the duplicate check above went by
		// display name.
		Server server = serverRepository.findById(environment.getHostname());
		if (server == null) {
			msgs.add(new Message(Severity.ERROR, "Create Installation",
							"WARNING: The server [" + environment.getHostname() + "] does not exist."));
			return msgs;
		}

		/* At this point all validations passed, proceed with inserting */
		environment.setId(null); // Defensive to ensure we insert new environment.
		// Binds the environment to the server entity loaded from the repository rather than the
		// one supplied by the caller.
		environment.setServer(server);
		environment.setEnvironmentEnabled(true); /*
												 * when we create an environment we enable it by default, a
												 * user with permissions can go after and disable.
												 */
		if (StringUtils.isBlank(environment.getOwner())) {
			// A blank owner is replaced with the current user's username.
			UserDetail user = loadCurrentUser();
			environment.setOwner(user.getUsername());
		}

		if (environment.getPluginDataSet() != null) {
			// Clearing the plugin data set id keeps it from pointing at an existing row.
			environment.getPluginDataSet().setId(null);
		}

		// Use default type to save environment
		if (StringUtils.isBlank(environment.getEnvTypeName())) {
			environment.setEnvType(EnvType.DEFAULT);
		}

		// Same snapshot-path fallback that every loader below applies, so stored rows created here
		// already carry a path.
		if (StringUtils.isBlank(environment.getSnapshotsPath())) {
			environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
		}

		// Inserted only after all defaults are applied; the success text names it as
		// hostname.name.
		environmentRepository.insert(environment);

		msgs.add(new Message(Severity.INFO, "Create Installation", "SUCCESS: The installation ["
				+ environment.getHostname() + "." + environment.getName() + "] has been created."));

		return msgs;
	}

	/**
	 * validateServer runs outside the try, so its exceptions reach the caller; any exception from
	 * the load, including a missing row, becomes null. The third argument is forwarded as the
	 * userSecurityCache flag, and both callers pass false, so the type is resolved without the
	 * current user's security.
	 */
	protected Environment validateAndLoadEnvironment(String envName, String serverDisplayName, boolean loadProduct) {

		environmentValidationService.validateServer(serverDisplayName, false);
		try {
			return loadEnvironmentByDisplayNameAndServerName(envName, serverDisplayName, loadProduct);
		} catch (Exception e) {
			// do nothing, just return null
			return null;
		}
	}

	@Override
	public List<Message> updateEnvironment(Environment environment) {
		// Unlike create, the name is not revalidated here because it must match an existing
		// environment.
		checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_EDIT);
		List<Message> msgs = new ArrayList<Message>();

		Environment existingEnvironment = validateAndLoadEnvironment(environment.getName(),
				environment.getServerDisplayName(), false);

		if (existingEnvironment != null) {
			// Server, id and plugin data set id are copied from the stored row so the save
			// overwrites that record instead of creating another.
			environment.setServer(existingEnvironment.getServer());
			// Changing the enabled flag needs RESOURCES_ENV_ENABLE on top of the edit permission.
			if (environment.getEnvironmentEnabled() != existingEnvironment.getEnvironmentEnabled()) {
				checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_ENABLE);
			}
			environment.setId(existingEnvironment.getId());
			if (environment.getPluginDataSet() != null && existingEnvironment.getPluginDataSet() != null) {
				environment.getPluginDataSet().setId(existingEnvironment.getPluginDataSet().getId());
			}

			// The incoming type name must be non-null; a changed type needs RESOURCES_ENV_TYPE.
			if (!environment.getEnvTypeName().equals(existingEnvironment.getEnvTypeName())) {
				checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_TYPE);
			}

			environmentRepository.save(environment);
			environment.clearEnvironmentHandlers();
			msgs.add(new Message(Severity.INFO, "Update Installation",
							"SUCCESS: The installation [" + environment.getName() + "] has been updated."));
		} else {
			// A missing environment is a WARNING, and nothing is saved.
			msgs.add(new Message(Severity.WARNING, "Update Installation", "WARNING: The installation ["
					+ environment.getHostname() + "." + environment.getName() + "] does not exist."));
		}
		return msgs;
	}

	@Override
	public List<String> getProjectNames(final Environment env) {
		// Project names come from deployment components that reference this environment's id.
		return deploymentComponentRepository.getProjectNamesByEnvironment(env.getId());
	}
	
	@Override
	public List<Project> getProjects(final Environment env) {
		List<Project> projects = new ArrayList<Project>();
		
		// One loadProjectByName per name, so the result keeps the repository's name order.
		for (String projectName : deploymentComponentRepository.getProjectNamesByEnvironment(env.getId())) {
			projects.add(projectRepository.loadProjectByName(projectName));
		}
		
		return projects;
	}

	@Override
	public List<Message> deleteEnvironment(Number id) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			Environment environment = environmentRepository.loadEnvironmentById(id);
			msgs.addAll(deleteEnvironment(environment.getServerDisplayName(), environment.getName()));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.WARNING, "Delete Installation",
							"WARNING: The installation [Id=" + id + "] does not exist."));
		}

		return msgs;
	}
	
	@Override
	public List<Message> deleteEnvironment(String serverDisplayName, String environmentName) {
		// The repository signals that nothing matched by throwing EmptyResultDataAccessException,
		// which becomes a WARNING message.
		checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_DELETE);
		List<Message> msgs = new ArrayList<Message>();

		try {
			environmentRepository.deleteEnvironment(environmentName, serverDisplayName);
			msgs.add(new Message(Severity.INFO, "Delete Installation",
							"SUCCESS: The installation [" + serverDisplayName + "." + environmentName + "] has been deleted."));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.WARNING, "Delete Installation",
							"WARNING: The installation [" + serverDisplayName + "." + environmentName + "] does not exist."));
		}

		return msgs;
	}

	@Override
	public List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName) {
		// The short overloads default userSecurityCache to true, resolving the type through the
		// current user's security.
		return loadEnvironmentsByServerDisplayName(serverDisplayName, true);
	}

	@Override
	public List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName, boolean userSecurityCache) {

		List<Environment> environments = environmentRepository
				.loadEnvironmentsByServerDisplayName(serverDisplayName);

		// Each element gets the snapshot-path fallback and a resolved type before the list is
		// returned.
		for (Environment environment : environments) {

			if (StringUtils.isBlank(environment.getSnapshotsPath())) {
				environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
			}
			fetchEnvType(environment, userSecurityCache);
		}
		return environments;
	}

	@Override
	public Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String hostname) {
		return loadEnvironmentByDisplayNameAndServerName(environmentName, hostname, true);
	}

	@Override
	public Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverDisplayName,
			boolean userSecurityCache) {

		// The result is used without a null check; the permission helpers below catch
		// EmptyResultDataAccessException thrown from this lookup.
		Environment environment = environmentRepository
				.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayName);

		if (StringUtils.isBlank(environment.getSnapshotsPath())) {
			environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
		}

		fetchEnvType(environment, userSecurityCache);

		return environment;
	}

	@Override
	public List<Environment> findAll(boolean checkIsEnabled) {
		return findAll(checkIsEnabled, true);
	}
	
	@Override
	public List<Environment> findEnabledByServerNames(List<String> serverNames) {
		// Returns repository entities as they are, without snapshot-path fallback or type
		// resolution.
		return environmentRepository.findEnabledByServerNames(serverNames);
	}

	@Override
	public List<Environment> findAll(boolean checkIsEnabled, boolean userSecurityCache) {
		List<Environment> environments = environmentRepository.findAll(checkIsEnabled);
		for (Environment environment : environments) {

			if (StringUtils.isBlank(environment.getSnapshotsPath())) {
				environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
			}

			fetchEnvType(environment, userSecurityCache);
		}

		return environments;
	}

	@Override
	public List<Environment> findAvailableEnvironments() {
		// Passes false to findAll and, unlike findAll above, skips the snapshot-path and type
		// steps.
		return environmentRepository.findAll(false);
	}

	@Override
	public Environment loadEnvironmentById(Number id, boolean fetchEnvType) {
		return loadEnvironmentById(id, fetchEnvType, true);
	}

	@Override
	public Environment loadEnvironmentById(Number id, boolean fetchEnvType, boolean userSecurityCache) {
		Environment environment = environmentRepository.loadEnvironmentById(id);

		if (StringUtils.isBlank(environment.getSnapshotsPath())) {
			environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
		}

		// With fetchEnvType false only the snapshot path is filled, and the type is left as
		// loaded.
		if (fetchEnvType) {
			fetchEnvType(environment, userSecurityCache);
		}

		return environment;
	}

	@Override
	public boolean validateByNameAndServerName(String environmentName, String serverName, boolean checkIsEnabled) {
		return environmentRepository.validateByNameAndServerName(environmentName, serverName, checkIsEnabled);
	}

	@Override
	public List<String> loadEnvironmentsNamesByServerDisplayName(String serverDisplayName) {
		return environmentRepository.loadEnvironmentsNamesByServerDisplayName(serverDisplayName);
	}

	@Override
	public List<Environment> loadEnvironmentsByEnvType(EnvType envType) {
		return loadEnvironmentsByEnvType(envType, true);
	}

	@Override
	public List<Environment> loadEnvironmentsByEnvType(EnvType envType, boolean userSecurityCache) {
		List<Environment> environments = environmentRepository.loadEnvironmentsByEnvType(envType);

		for (Environment environment : environments) {

			if (StringUtils.isBlank(environment.getSnapshotsPath())) {
				environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
			}
			fetchEnvType(environment, userSecurityCache);
		}

		return environments;
	}

	@Override
	public boolean isLiveEnvironment(String serverName, String environmentName) {
		// Note the repository takes environment name first; the live flag comes from the resolved
		// type, or from EnvType.DEFAULT when the type is missing.
		Environment environment = environmentRepository.findEnvironmentByNameAndServerName(environmentName, serverName,
				false);
		fetchEnvType(environment, true);

		return environment.getEnvType().isLive();
	}

	@Override
	public boolean isUserAbleToEditProjectEnvironment(Project project, String environmentName, String serverName) {

		try {
			// Loads without user security, then checks PROJECT_ENV_EDIT for this project name
			// paired with the environment's type name.
			Environment environment = loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, false);
			return isCurrentUserAuthorized(project.getName(), environment.getEnvTypeName(),
					Permissions.PROJECT_ENV_EDIT);
		} catch (EmptyResultDataAccessException e) {
			// Invalid project/environment combination (environment does not exists),
			// the user cannot edit it.
			return false;
		}
	}

	@Override
	public boolean isUserAbleToRequestEditProjectEnvironment(Project project, String environmentName, String serverName) {
		try {
			// Same pattern as the edit check, using the request-changes permission.
			Environment environment = loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, false);
			return isCurrentUserAuthorized(project.getName(), environment.getEnvTypeName(),
					Permissions.PROJECT_ENV_REQ_CHANGES);
		} catch (EmptyResultDataAccessException e) {
			// Invalid project/environment combination (environment does not exists),
			// the user cannot edit it.
			return false;
		}

	}

	@Override
	public boolean isUserAbleToRemoveProjectEnvironment(Project project, String environmentName, String serverName) {
		try {
			// Same pattern, using the project-environment delete permission.
			Environment environment = loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, false);
			return isCurrentUserAuthorized(project.getName(), environment.getEnvTypeName(),
					Permissions.PROJECT_ENV_DELETE);
		} catch (EmptyResultDataAccessException e) {
			// Invalid project/environment combination (environment does not exists),
			// the user cannot edit it.
			return false;
		}

	}

	/**
	 * Replaces the environment's EnvType by name: with userSecurityCache the lookup goes through
	 * the current user's security object, otherwise through the global lookup. Only
	 * EmptyResultDataAccessException is caught, logged and mapped to EnvType.DEFAULT; other
	 * exceptions propagate.
	 */
	private void fetchEnvType(Environment environment, boolean userSecurityCache) {
		try {

			if (userSecurityCache) {
				environment.setEnvType(
						securityRepository.loadEnvType(getCurrentUserSecurity(), environment.getEnvTypeName()));
			} else {
				environment.setEnvType(securityRepository.loadEnvType(environment.getEnvTypeName()));
			}

		} catch (EmptyResultDataAccessException e) {
			// In case that the environment type is not found we use the default
			log.error(e.getMessage(), e);
			environment.setEnvType(EnvType.DEFAULT);
		}
	}

	@Override
	public Long countAllEnvironments() {
		return environmentRepository.countAll();
	}

	@Override
	public List<Environment> loadEnvironmentsByDisplayName(String environmentName) {
		return environmentRepository.loadEnvironmentByDisplayName(environmentName);
	}

	@Override
	protected JpaBase<Environment> getEntityRepository() {
		// Raw cast so the generic base class can use the environment repository for its lazy-model
		// operations.
		return (JpaBase) environmentRepository;
	}

	@Override
	public List<File> listEnvironmentSnapshots(String environmentName, String hostname) {
		// Resolves the environment without user security and lists its snapshots.
		return listEnvironmentSnapshots(
				loadEnvironmentByDisplayNameAndServerName(environmentName, hostname, false));
	}

	@Override
	public List<File> listEnvironmentSnapshots(Environment environment) {

		List<File> listFiles = new ArrayList<>();

		// Ensures a path exists before building the directory File.
		if (StringUtils.isBlank(environment.getSnapshotsPath())) {
			environment.setSnapshotsPath(getGlobalConfig().getSnapshotDirectory());
		}

		// Only names ending ".zip" pass the filter; each is wrapped in the domain File type, which
		// can be added because it is a java.io.File.
		for (File file : (Collection<File>) (Collection) FileServices.listFiles(new File(environment.getSnapshotsPath()),
				new FileListFilter(".zip"), false)) {
			listFiles.add(new com.jalvilia.rapiddeploy.domain.file.File(file));
		}

		// The result is the listing order reversed.
		Collections.reverse(listFiles);
		return listFiles;
	}

	@Override
	public List<Message> deleteEnvironmentSnapshot(String environmentName, String hostname, String snapshotName) {
		return deleteEnvironmentSnapshot(loadEnvironmentByDisplayNameAndServerName(
				environmentName, hostname, false), snapshotName);
	}

	@Override
	public List<Message> deleteEnvironmentSnapshot(Environment environment, String snapshotName) {

		// Permission is checked before the directory is read.
		checkCurrentUserAuthorization(Permissions.RESOURCES_SNAPSHOT_DELETE);

		List<Message> msgs = new ArrayList<>();

		List<File> snapshotFiles = listEnvironmentSnapshots(environment);

		if (CollectionUtils.isNotEmpty(snapshotFiles)) {
			File snapshotFileToDelete = null;
			// Compares the bare file name, not the path, and stops at the first match.
			for (File file : snapshotFiles) {
				if (file.getName().equals(snapshotName)) {
					snapshotFileToDelete = file;
					break;

				}
			}
			if (snapshotFileToDelete != null) {
				try {
					// A failed delete is turned into an ERROR message instead of propagating.
					FileServices.delete(snapshotFileToDelete);
					msgs.add(new Message(Severity.INFO, "Snapshot Deletion",
							"SUCCESS: Installation Snapshot [" + snapshotName + "] has been deleted."));
				} catch (Exception e) {
					msgs.add(new Message(Severity.ERROR, "Snapshot Deletion", "ERROR: " + e.getMessage()));
				}
			} else {
				msgs.add(new Message(Severity.ERROR, "Snapshot Deletion",
						"ERROR: Installation Snapshot [" + snapshotName + "] not found."));
			}
		} else {
			// An empty or missing listing gets its own error, distinct from a name that is not
			// found.
			msgs.add(new Message(Severity.ERROR, "Snapshot Deletion", "ERROR: Installation has no snapshots."));
		}

		return msgs;
	}

	@Override
	public ViewNode buildEnvironmentsTreeView(String rootNodeLabel, Collection<JobRequest> latestDeployments,
			ViewFilter filter) {

		// Keys are environment_version. A stored request is replaced only when its date is
		// strictly before the new one, so equal dates keep the first seen; for "qa" version "1.2"
		// at 10:00 and 11:00, key "qa_1.2" ends up holding the 11:00 request whatever the input
		// order.
		Map<String, JobRequest> requestsMap = new HashMap<String, JobRequest>();
		for (JobRequest request : latestDeployments) {
			String key = getRequestKey(JobRequest.getEnvironmentName(request), JobRequest.getVersion(request));
			// keep only the latest request per environment and version
			JobRequest lastRequest = requestsMap.get(key);
			if (lastRequest != null) {
				if (!lastRequest.getRequestDate().before(request.getRequestDate())) {
					continue;
				}
			}
			requestsMap.put(key, request);
		}

		// Groups the surviving requests' versions under their environment name; the set drops
		// duplicate versions.
		Map<String, Set<String>> envsMap = new HashMap<String, Set<String>>();
		for (JobRequest request : requestsMap.values()) {
			Set<String> versions = envsMap.get(JobRequest.getEnvironmentName(request));
			if (versions == null) {
				versions = new HashSet<String>();
				envsMap.put(JobRequest.getEnvironmentName(request), versions);
			}
			versions.add(JobRequest.getVersion(request));
		}

		ViewNode serversNode = createEnvironmentsNode(rootNodeLabel, filter, requestsMap, envsMap);

		return serversNode;
	}

	private ViewNode createEnvironmentsNode(String rootNodeLabel, ViewFilter filter,
			Map<String, JobRequest> requestsMap, Map<String, Set<String>> envsMap) {
		// The root node uses rootNodeLabel as both its id and its label.
		ViewNode envsNode = new ViewNode(rootNodeLabel, rootNodeLabel);

		// With no requests the root is returned without children.
		if (CollectionUtils.isNotEmpty(envsMap.entrySet())) {
			for (Map.Entry<String, Set<String>> environmentEntry : envsMap.entrySet()) {
				String environmentName = environmentEntry.getKey();
				// Environments rejected by the filter add no node at all, so their versions are
				// skipped too.
				if (filter.isEnvironmentNameFiltered(environmentName)) {
					continue;
				}

				// An existing child is reused instead of adding a second node with the same name.
				ViewNode envNode = envsNode.getChild(environmentName);
				if (envNode == null) {
					envNode = new ViewNode(environmentName, environmentName);
					envsNode.add(envNode);
				}

				if (CollectionUtils.isNotEmpty(environmentEntry.getValue())) {
					for (String version : environmentEntry.getValue()) {
						// Filtered versions are dropped individually, so an environment whose
						// versions are all filtered still appears as an empty node.
						if (filter.isVersionFiltered(version)) {
							continue;
						}
						ViewNode versionNode = envNode.getChild(version);
						if (versionNode == null) {
							versionNode = new ViewNode(version, version, true, true);
							envNode.add(versionNode);
						}

						// Uses the same key as the deduplication; the description shows the start
						// date, not the request date used to pick the latest.
						JobRequest request = requestsMap.get(getRequestKey(environmentName, version));
						if (request != null) {
							versionNode.setDescription("Version: " + JobRequest.getVersion(request)
									+ " - Deployed by " + request.getUserName() + " on " + request.getStartDate() + "");
						}
					}
				}
			}
		}
		return envsNode;
	}

	private String getRequestKey(String environmentName, String version) {
		// For example "qa" and "1.2" give "qa_1.2".
		return environmentName + "_" + version;
	}

	@Override
	public Environment restoreEnvironment(XmlServer xmlServer, Server server, XmlEnvironment xmlEnvironment,
			RapidDeployLog log) {
		// This overload updates existing environments and writes the collected messages to the
		// given log, even when the restore throws.
		List<Message> msgs = new ArrayList<>();
		try {
			return restoreEnvironment(xmlServer, server, xmlEnvironment, true, msgs);
		} finally {
			// if an exception is thrown we still save all the previous messages
			log.logMessages(msgs);
		}
	}

	@Override
	public Environment restoreEnvironment(XmlServer xmlServer, Server server, XmlEnvironment xmlEnvironment,
			List<Message> msgs) {
		// With updateExisting false an existing environment is returned unchanged, and only
		// missing ones are inserted.
		return restoreEnvironment(xmlServer, server, xmlEnvironment, false, msgs);
	}

	private Environment restoreEnvironment(XmlServer xmlServer, Server server, XmlEnvironment xmlEnvironment,
			boolean updateExisting, List<Message> msgs) {
		// A null list is tolerated, but the messages then stay local to this call.
		if (msgs == null) {
			msgs = new ArrayList<>();
		}

		Environment environment = new Environment();
		// Any failure loading the XML's type name is treated as a missing type: it is created with
		// the XML's live flag, and the user security is reloaded so later type lookups see it.
		try {
			securityRepository.loadEnvType(xmlEnvironment.getType());
		} catch (Exception e) {
			EnvType type = new EnvType(xmlEnvironment.getType(), xmlEnvironment.isLive());
			securityRepository.saveEnvType(type);
			reloadCurrentUserSecurity();
		}
		try {
			// Any exception in this block, not only a missing environment, leads to the insert
			// branch below.
			environment = environmentValidationService.validateEnvironment(xmlEnvironment.getName(),
					xmlServer.getDisplayname(), false);

			if (updateExisting) {
				// Existing environments keep their stored server; only the insert branch binds the
				// given one.
				updateEnvironment(server, xmlEnvironment, environment);
				environmentRepository.save(environment);
				msgs.add(new Message(Severity.INFO, "Restore Installacion",
						"SUCCESS: The Installacion [" + xmlServer.getDisplayname() + "." + xmlEnvironment.getName()
								+ "] was successfully restored."));
			}

		} catch (Exception e) {
			// After validateEnvironment throws, environment is still the empty object created
			// above, so it is filled from the XML, bound to the given server and inserted.
			updateEnvironment(server, xmlEnvironment, environment);
			environment.setServer(server);
			environmentRepository.insert(environment);

			msgs.add(new Message(Severity.INFO, "Restore Installacion",
					"SUCCESS: The Installacion [" + xmlServer.getDisplayname() + "." + xmlEnvironment.getName()
							+ "] was successfully restored."));
		}
		return environment;
	}

	/**
	 * Copies the restorable fields from the XML onto the target. The snapshot path falls back to
	 * GlobalConfig, and the plugin data set is always replaced by a new one, so any previous data
	 * set id is not reused.
	 */
	private void updateEnvironment(Server server, XmlEnvironment xmlEnvironment, Environment environment){
		environment.setName(xmlEnvironment.getName());
		environment.setVersion(xmlEnvironment.getVersion());
		
		if (StringUtils.isNotBlank(xmlEnvironment.getSnapshotsPath())) {
			environment.setSnapshotsPath(xmlEnvironment.getSnapshotsPath());
		}
		else{
			environment.setSnapshotsPath(globalConfig.getSnapshotDirectory());
		}

		try {
			// An owner unknown to the user repository falls back to the current user, and a known
			// one is stored as the username the repository returns.
			environment.setOwner(userDetailRepository.loadUserDetailByUsername(xmlEnvironment.getOwner(), false).getUsername());
		} catch (UsernameNotFoundException e1) {
			environment.setOwner(loadCurrentUser().getUsername());
		}
		environment.setEnvTypeName(xmlEnvironment.getType());
		environment.setEnvironmentEnabled(xmlEnvironment.isEnabled());
		environment.setPluginDataSet(new PluginDataSet());
		environment.getPluginDataSet().setPluginData(xmlEnvironment.getPluginData());
	}

	@Override
	public List<Message> enableDisableEnvironment(Integer id) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			// The authorization check sits inside the try, so a refusal comes back as an ERROR
			// message like any other failure.
			checkCurrentUserAuthorization(Permissions.RESOURCES_ENV_ENABLE);
			
			Environment environment = environmentRepository.findById(id);
			// Flips the current enabled state and saves it; the message then reports the new
			// state.
			environment.setEnabled(!environment.isEnabled());
			environmentRepository.save(environment);
			msgs.add(new Message(Severity.INFO, "Update Installation",
							"SUCCESS: The installation [" + environment.getName() + "] has been "
									+ (environment.isEnabled() ? "enabled" : "disabled") + "."));
		} catch (Exception e) {
			msgs.add(new Message(Severity.ERROR, "Update Installation", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}
}
