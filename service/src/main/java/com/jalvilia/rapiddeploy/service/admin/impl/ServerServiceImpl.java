/*
 * Manages server records for the deployment tool: creating, updating, deleting, enabling or
 * disabling them, restoring them from XML, and building a tree view of what is deployed where.
 * Most mutating calls first check a permission, then check names and the node license through the
 * inherited canAddNewNodes, and only then persist through ServerRepository. Outcomes go back to
 * the caller as a list of Message objects; most business failures are reported that way rather
 * than thrown. After a server is saved or deleted, the resource list's server scopes are brought
 * in line with the server's selected transport and cloud-provider resources. Each operation that
 * can change the number of enabled nodes sets the current user's active-node count to null.
 */
package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlEnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.domain.xml.resource.ServerResourceScope;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.deploy.DeploymentComponentRepository;
import com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.provide.CloudProviderHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Registered under the name "serverService". The inherited base-class behaviour works on the
 * repository that getEntityRepository hands back.
 */
@Named("serverService")
public class ServerServiceImpl extends AbstractLazyModelService<Server> implements ServerService {

	private static final Log log = LogFactory.getLog(ServerServiceImpl.class);

	/**
	 * Main store for servers; it also backs the inherited base-class operations through
	 * getEntityRepository.
	 */
	@Inject
	private ServerRepository serverRepository;

	@Inject
	protected EnvironmentValidationService environmentValidationService;

	@Inject
	protected EnvironmentService environmentService;

	@Inject
	protected DeploymentComponentRepository deploymentComponentRepository;

	@Inject
	protected ProjectRepository projectRepository;

	@Inject
	private MigrationService migrationService;

	/**
	 * Server-level key/value properties are inserted and deleted one by one through this
	 * repository, each linked to its server by setServer, instead of being saved along with the
	 * server.
	 */
	@Inject
	private EnvironmentPropertyRepository environmentPropertyRepository;

	/**
	 * Steps run in a fixed order: permission, name syntax, duplicate name, license, then insert.
	 * Each failing check returns a single ERROR message with nothing persisted. Properties are
	 * added only after the insert, so each one can be linked to a stored server.
	 */
	@Override
	public List<Message> createServer(Server server) {
		checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_ADD);
		List<Message> msgs = new ArrayList<>();
		try {
			// Invalid names throw ValidationException, and its message is passed to the caller
			// inside the ERROR text.
			ResourceNameValidator.validate(server.getDisplayname());
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, "Create Server", "ERROR: " + e.getMessage()));
			return msgs;
		}
		// The lookup returns null whenever validation throws, so any non-null result counts as a
		// name conflict.
		Server existingServer = validateAndLoadServer(server.getDisplayname());
		if (existingServer != null) {
			msgs.add(new Message(Severity.ERROR, "Name Conflict", "ERROR: The server: "
					+ server.getDisplayname() + " already exists."));
			return msgs;
		}
		// The license is checked before the insert, so a server that would exceed the node limit
		// is never stored.
		if (!canAddNewNodes(server)) {
			msgs.add(new Message(Severity.ERROR, "Invalid License", "ERROR, The application has exceeded "
					+ "the maximum number of allowed nodes for current License. Please contact Examplesoft."));
			return msgs;
		}
		// The incoming properties are kept aside because the server is inserted without them. The
		// property field is cleared on the next lines and filled again after the insert.
		Set<EnvironmentProperty> environmentProperties = server.getEnvironmentProperties();
		server.setEnvironments(null);
		server.setEnvironmentProperties(null);
		server.setServerEnabled(true);
		// Clearing the id means the inserted server does not keep a plugin data set id that came
		// with the incoming object.
		if (server.getPluginDataSet() != null) {
			server.getPluginDataSet().setId(null);
		}
		// The transport handler is resolved before the insert, so if resolving it throws, no row
		// is written.
		IPluginTransport transportPlugin = TransportHandlerFactory.getTransportImpl(server);
		serverRepository.insert(server);

		// Properties are stored only when the transport reports that it can set environment
		// variables. Otherwise they are dropped without a message, and an empty or null set is
		// skipped.
		if (transportPlugin.canSetEnvironmentVariables()
				&& CollectionUtils.isNotEmpty(environmentProperties)) {
			// insertEnvironmentProperty adds to this collection, so it must be non-null. It was
			// nulled above.
			server.setEnvironmentProperties(new HashSet<>());
			for (EnvironmentProperty environmentProperty : environmentProperties) {
				insertEnvironmentProperty(server, environmentProperty.getKey(),
						environmentProperty.getValue(), msgs);
			}
		}
		msgs.add(new Message(Severity.INFO, "Create Server", "SUCCESS: The target server ["
				+ server.getDisplayname() + "] was created."));
		// Adds the new server's name to the scope of its selected transport and cloud-provider
		// resources. Any messages from that step follow the SUCCESS message.
		msgs.addAll(updatedServerResources(server));
		server.clearServerHandlers();
		loadCurrentUser().setActiveNodes(null);
		return msgs;
	}

	/**
	 * Any exception from validateServer is treated as "not found" and yields null. Callers see
	 * only whether a server came back.
	 */
	protected Server validateAndLoadServer(String serverDisplayName) {
		Server existingServer = null;
		try {
			existingServer = environmentValidationService.validateServer(serverDisplayName,
					false);
		} catch (Exception e) {
			// The Server does not exist.
		}
		return existingServer;
	}

	/**
	 * Unlike create, a missing server is reported, not inserted. The license is rechecked only
	 * when the update could raise the node count.
	 */
	@Override
	public List<Message> updateServer(Server server) {
		checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_EDIT);
		List<Message> msgs = new ArrayList<>();
		Server existingServer = validateAndLoadServer(server.getDisplayname());
		if (existingServer == null) {
			msgs.add(new Message(Severity.ERROR, "Update Server", "ERROR: The target server ["
					+ server.getDisplayname() + "] does not exist."));
		} else {
			// Switching the enabled flag needs an extra permission on top of the edit permission.
			if (server.getServerEnabled() != existingServer.getServerEnabled()) {
				checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_ENABLE);
			}
			// The license is checked only when the server ends up enabled and either was just
			// enabled or has a different number of hostnames. Example: an enabled server going
			// from 2 to 3 hostnames is checked; disabling a server is never checked.
			if (server.getServerEnabled()
					&& (server.getServerEnabled() != existingServer.getServerEnabled() 
					|| server.getHostnames().size() != existingServer.getHostnames().size())) {
				if (!canAddNewNodes(server)) {
					msgs.add(new Message(Severity.ERROR, "Invalid License",
							"ERROR, The application has exceeded the maximum number "
									+ "of allowed nodes for current License. Please contact Examplesoft."));
					return msgs;
				}
				loadCurrentUser().setActiveNodes(null);
			}
			// Copying the stored id makes the save below write over the existing plugin data set.
			// If the stored server has none, the incoming id is kept as sent.
			if (server.getPluginDataSet() != null && existingServer.getPluginDataSet() != null) {
				server.getPluginDataSet().setId(existingServer.getPluginDataSet().getId());
			}
			IPluginTransport transportPlugin = TransportHandlerFactory.getTransportImpl(server);
			migrationService.cleanUpPluginXML(server.getPluginDataSet());
			// If the transport cannot set environment variables, any properties the server carries
			// are deleted one by one. This happens before the save, so the saved server holds
			// none.
			if (!transportPlugin.canSetEnvironmentVariables()
					&& CollectionUtils.isNotEmpty(server.getEnvironmentProperties())) {
				deleteAllEnvironmentProperties(server, msgs);
			}
			serverRepository.save(server);
			msgs.add(new Message(Severity.INFO, "Update Server", "SUCCESS: The target server ["
					+ server.getDisplayname() + "] was updated."));
			msgs.addAll(updatedServerResources(server));
			server.clearServerHandlers();
		}
		return msgs;
	}

	/**
	 * Only the Transport and CloudProvider formats map to a plugin type. Any other format, or an
	 * empty change list, returns an empty list without touching the server. The server's plugin
	 * XML is parsed, and the first active plugin of that type with data is edited field by field.
	 * The XML is then written back and saved.
	 */
	@Override
	public List<Message> updateServerPlugin(String serverDisplayName,
			ResourceFormat resourceFormat, Collection<DynamicField> changes) {
		List<Message> msgs = new ArrayList<>();
		try {
			PluginType pluginType = null;
			if (ResourceFormat.Transport.equals(resourceFormat)) {
				pluginType = PluginType.transport;
			}
			if (ResourceFormat.CloudProvider.equals(resourceFormat)) {
				pluginType = PluginType.cloudProvider;
			}
			if (pluginType != null && CollectionUtils.isNotEmpty(changes)) {
				Server server = validateAndLoadServer(serverDisplayName);
				if (server != null) {
					// A server with no plugin data set fails on this line, and the catch below
					// reports it as an ERROR message.
					ProjectPlugins projectPlugins = XMLFileToObjectReader
							.xmlToObject(ProjectPlugins.class, server.getPluginDataSet().getPluginData());
					// When the XML parses to nothing or has no plugins, the method returns an
					// empty list with no message.
					if (projectPlugins != null
							&& CollectionUtils.isNotEmpty(projectPlugins.getProjectPlugins())) {
						PluginData pluginData = null;
						for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
							if (projectPlugin.getPluginType().equals(pluginType)
									&& projectPlugin.isActive() && projectPlugin.getData() != null) {
								pluginData = projectPlugin.getData();
								break;
							}
						}
						if (pluginData != null) {
							for (DynamicField change : changes) {
								for (DynamicField field : pluginData.getFields()) {
									// Keys are matched case-sensitively with null safety. A change
									// whose key matches no field is ignored.
									if (Strings.CS.equals(change.getFieldKey(), field.getFieldKey())) {
										field.setFieldValue(change.getFieldValue());
										field.setListOfChoices(change.getListOfChoices());
										// Only the first field with a matching key is updated.
										break;
									}
								}
							}
							// The whole plugin set, including plugins that were not edited, is
							// serialized back into the data set before saving.
							server.getPluginDataSet().setPluginData(ObjectToXMLFileWriter
									.objectToXml(projectPlugins));
							serverRepository.save(server);
							msgs.add(new Message(Severity.INFO, "Update Server Plugin",
									"SUCCESS: The target server [" + serverDisplayName
											+ "] has been updated."));
						} else {
							msgs.add(new Message(Severity.WARNING, "Update Server Plugin",
									"WARNING: The plugin data from target server [" + serverDisplayName
											+ "] not found."));
						}
					}
				} else {
					msgs.add(new Message(Severity.WARNING, "Update Server Plugin",
							"WARNING: The target server [" + serverDisplayName + "] does not exist."));
				}
			}
		} catch (Exception e) {
			msgs.add(new Message(Severity.ERROR, "Update Server Plugin",
					"ERROR: The target server [" + serverDisplayName + "] cannot be updated. "
							+ e.getMessage()));
		}

		return msgs;
	}

	/**
	 * The repository signals an unknown name with EmptyResultDataAccessException. Resource scopes
	 * are cleaned only after a successful delete.
	 */
	@Override
	public List<Message> deleteServer(String serverDisplayName) {
		checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_DELETE);
		List<Message> msgs = new ArrayList<>();
		try {
			serverRepository.deleteServer(serverDisplayName);
			loadCurrentUser().setActiveNodes(null);
			msgs.add(new Message(Severity.INFO, "Delete Server", "SUCCESS: The target server ["
					+ serverDisplayName + "] was deleted."));
			msgs.addAll(deleteAllServerResourceScopes(serverDisplayName));
		} catch (EmptyResultDataAccessException e) {
			msgs.add(new Message(Severity.ERROR, "Delete Server", "ERROR: The target server ["
					+ serverDisplayName + "] does not exist."));
		}
		return msgs;
	}

	@Override
	public List<Server> findAll(boolean checkIsEnabled) {
		return serverRepository.findAll(checkIsEnabled);
	}

	@Override
	public List<Server> findByNames(boolean checkIsEnabled, List<String> serverNames) {
		return serverRepository.findByNames(checkIsEnabled, serverNames);
	}

	@Override
	public Server loadServerObjectTreeByDisplayName(String serverDisplayName) {
		// Do NOT return server with JPA Parent circular reference
		return transformDomainServer(serverRepository.loadServerObjectTreeByDisplayName(serverDisplayName));
	}

	/**
	 * Works on the loaded entities in place. For each environment it clears the back-reference to
	 * the server and the heavier relations, so the returned tree has no Server to Environment to
	 * Server cycle. A null input is returned as is.
	 */
	private Server transformDomainServer(Server domainServer) {
		if (domainServer == null) {
			return domainServer;
		}

		if (domainServer.getEnvironments() != null) {
			for (Environment env : domainServer.getEnvironments()) {
				env.setServer(null);
				env.setServerDisplayName(null);
				env.setDeploymentComponents(null);
				env.setEnvironmentProperties(null);
				env.setParent(null);
				env.setPluginDataSet(null);
				env.setServer(null);
				env.setServerDisplayName(null);
				env.setSnapshot(null);
			}
		}
		return domainServer;
	}

	@Override
	public List<Server> findAllServers() {
		return serverRepository.findAllServers();
	}

	/**
	 * The factory lookups are called only for their side effects on the server, and their return
	 * values are not used. Failures are only logged, and the server is still returned. A null
	 * result from findByName still reaches these lookups.
	 */
	@Override
	public Server loadServerByDisplayname(String displayname, boolean loadTransport,
	 boolean loadCloudProvider) {
		Server server = serverRepository.findByName(displayname);
		if (loadTransport) {
			try {
				TransportHandlerFactory.getTransportImpl(server);
			} catch (Exception e) {
				log.warn("Error getting Transport Handler plugin for server: " + displayname);
			}
		}
		if (loadCloudProvider) {
			try {
				// Cloud-provider loading is skipped, with a debug log, when no plugin name is
				// selected.
				if (StringUtils.isNotBlank(server.getSelectedCloudProviderPluginName())) {
					CloudProviderHandlerFactory.getCloudProviderImpl(server);
				} else {
					log.debug("No Cloud Provider Handler plugin for server: " + displayname);
				}
			} catch (Exception e) {
				log.error("Error getting Cloud Provider Handler plugin for server: " + displayname,
						ExceptionUtils.getRootCause(e));
			}
		}
		return server;
	}

	@Override
	public Long countAllServers() {	
		return serverRepository.countAll();
	}

	@Override
	public List<String> findAllServerDisplayNames() {
		return serverRepository.findAllServerDisplayNames();
	}
	
	@Override
	public List<String> findAllServerDisplayNames(boolean checkIsEnabled) {
		return serverRepository.findAllServerDisplayNames(checkIsEnabled);
	}
	
	@Override
	public boolean validatebyName(String displayname, boolean checkIsEnabled) {
		return serverRepository.validatebyName(displayname, checkIsEnabled);
	}

	@Override
	public List<String> getProjectNames(String serverName) {
		return deploymentComponentRepository.getProjectNamesByServer(serverName);
	}

	/**
	 * Makes one repository load per project name and keeps the order in which the names come back.
	 */
	@Override
	public List<Project> getProjects(String serverName) {
		List<Project> projects = new ArrayList<>();
		for (String projectName : deploymentComponentRepository.getProjectNamesByServer(serverName)) {
			projects.add(projectRepository.loadProjectByName(projectName));
		}
		return projects;
	}

	/**
	 * Discovery runs once per hostname returned by ServerHostnameHelper, and the transport handler
	 * is resolved again on each pass. If one hostname fails, ERROR messages are added and the loop
	 * goes on with the next. The INFO and ERROR texts name the server, not the hostname.
	 */
	@Override
	public List<Message> discoverServer(Server server) {
		checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_DISCOVER);
		List<Message> msgs = new ArrayList<>();
		if (server != null) {
			for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				try {
					IPluginTransport transportHandler = TransportHandlerFactory.getTransportImpl(server);
					transportHandler.discoverServer(hostname);
					msgs.add(new Message(Severity.INFO, "Physical Discovery",
							"The physical discovery completed for server named [" + server.getDisplayname()
									+ "]."));
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					msgs.add(new Message(Severity.ERROR, "Physical Discovery",
							"The physical discovery failed for server named [" + server.getDisplayname()
									+ "]."));
					msgs.add(new Message(Severity.ERROR, "Physical Discovery error", e.toString()));
					// The root-cause message is added only when the exception has a cause.
					if (e.getCause() != null) {
						msgs.add(new Message(Severity.ERROR, "Cause: ",
								ExceptionUtils.getRootCauseMessage(e)));
					}
				}
			}
		} else {
			msgs.add(new Message(Severity.WARNING, "Physical Discovery", "The server cannot be null."));
		}
		return msgs;
	}

	/**
	 * Supplies the server repository to the inherited base-class operations.
	 */
	@Override
	protected JpaBase<Server> getEntityRepository() {
		return (JpaBase) serverRepository;
	}

	/**
	 * Works in two passes. First, the latest deployments are indexed by a
	 * project/node/environment/application key. Then the servers are folded into nested maps
	 * (server, hostname, environment, application, list of project names), skipping blank names at
	 * every level. createServersNode then turns the maps into ViewNodes, applying the filter.
	 */
	@Override
	public ViewNode buildServersTreeView(String rootNodeLabel,
			Collection<JobRequest> latestDeployments, ViewFilter filter) {
		// If two requests produce the same key, the later one in iteration order replaces the
		// earlier one.
		Map<String, JobRequest> requestsMap = new HashMap<>();
		for (JobRequest request : latestDeployments) {
			requestsMap.put(getRequestKey(JobRequest.getProjectName(request),
					JobRequest.getNodeName(request), JobRequest.getEnvironmentName(request),
					JobRequest.getApplicationName(request)), request);
		}
		// Example: server "web" with hostname "h1", environment "prod" and application "app"
		// deployed by projects P and Q becomes {web: {h1: {prod: {app: [P, Q]}}}}.
		Map<String, Map<String, Map<String, Map<String, List<String>>>>> serversMap = new HashMap<>();
		for (Server server : serverRepository.findAllServers4HierarchyView()) {
			if (StringUtils.isNotBlank(server.getDisplayname())) {
				Map<String, Map<String, Map<String, List<String>>>> hostnamesMap = serversMap
						.get(server.getDisplayname());
				if (hostnamesMap == null) {
					hostnamesMap = new HashMap<>();
					serversMap.put(server.getDisplayname(), hostnamesMap);
				}

				if (CollectionUtils.isNotEmpty(server.getHostnames())) {
					for (String hostname : server.getHostnames()) {
						if (StringUtils.isNotBlank(hostname)) {
							Map<String, Map<String, List<String>>> environmentsMap = hostnamesMap
									.get(hostname);
							if (environmentsMap == null) {
								environmentsMap = new HashMap<>();
								hostnamesMap.put(hostname, environmentsMap);
							}

							// Environments belong to the server, not to a hostname. Every hostname
							// of a server therefore gets the same environment and application
							// entries. Example: hostnames h1 and h2 both list "prod".
							if (CollectionUtils.isNotEmpty(server.getEnvironments())) {
								for (Environment environment : server.getEnvironments()) {
									if (StringUtils.isNotBlank(environment.getName())) {
										Map<String, List<String>> applicationsMap = environmentsMap
												.get(environment.getName());
										if (applicationsMap == null) {
											applicationsMap = new HashMap<>();
											environmentsMap.put(environment.getName(), applicationsMap);
										}

										if (CollectionUtils.isNotEmpty(environment
												.getDeploymentComponents())) {
											for (DeploymentComponent component : environment
													.getDeploymentComponents()) {
												// Components without a deployable component, or
												// whose application name is blank, are skipped.
												if (component.getDeployableComponent() != null) {
													DeployableComponent application = component
															.getDeployableComponent();
													if (StringUtils.isNotBlank(application.getName())) {
														List<String> projectsList = applicationsMap
																.get(application.getName());
														if (projectsList == null) {
															projectsList = new ArrayList<>();
															applicationsMap.put(application.getName(),
																	projectsList);
														}
														// A component without a project still leaves its
														// application entry in place, possibly with an empty
														// list. The same project name can appear more than
														// once if several components share it.
														Project project = component.getProject();
														if (project != null) {
															projectsList.add(project.getName());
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
			}
		}
		return createServersNode(rootNodeLabel, filter, requestsMap, serversMap);
	}

	/**
	 * Filtering is applied at each level. A filtered name skips its whole subtree, while its
	 * parent node has already been added. getChild is used to reuse an existing child rather than
	 * add a second node with the same name.
	 */
	private ViewNode createServersNode(String rootNodeLabel, ViewFilter filter,
			Map<String, JobRequest> requestsMap,
			Map<String, Map<String, Map<String, Map<String, List<String>>>>> serversMap) {
		ViewNode serversNode = new ViewNode(rootNodeLabel, rootNodeLabel);

		if (CollectionUtils.isNotEmpty(serversMap.entrySet())) {
			for (Entry<String, Map<String, Map<String, Map<String, List<String>>>>> serverEntry : serversMap
					.entrySet()) {
				String displayname = serverEntry.getKey();
				if (filter.isServerDisplayNameFiltered(displayname)) {
					continue;
				}

				ViewNode serverNode = serversNode.getChild(displayname);
				if (serverNode == null) {
					serverNode = new ViewNode(displayname, displayname);
					serversNode.add(serverNode);
				}

				if (serverEntry.getValue() != null
						&& CollectionUtils.isNotEmpty(serverEntry.getValue().entrySet())) {
					for (Entry<String, Map<String, Map<String, List<String>>>> hostnameEntry : serverEntry.getValue()
							.entrySet()) {
						String hostname = hostnameEntry.getKey();
						if (filter.isServerHostNameFiltered(hostname)) {
							continue;
						}

						ViewNode hostnameNode = serverNode.getChild(hostname);
						if (hostnameNode == null) {
							// The label is shortened with abbreviate to at most 20 characters, and
							// the full name is kept as the node's second argument. Example: a
							// 32-character hostname shows its first 17 characters followed by
							// "...".
							hostnameNode = new ViewNode(StringUtils.abbreviate(hostname, 20), hostname);
							serverNode.add(hostnameNode);
						}

						if (hostnameEntry.getValue() != null
								&& CollectionUtils.isNotEmpty(hostnameEntry.getValue().entrySet())) {
							for (Entry<String, Map<String, List<String>>> environmentEntry : hostnameEntry
									.getValue().entrySet()) {
								String environmentName = environmentEntry.getKey();
								if (filter.isEnvironmentNameFiltered(environmentName)) {
									continue;
								}

								ViewNode envNode = hostnameNode.getChild(environmentName);
								if (envNode == null) {
									envNode = new ViewNode(StringUtils.abbreviate(environmentName, 20),
											environmentName);
									hostnameNode.add(envNode);
								}

								if (environmentEntry.getValue() != null
										&& CollectionUtils.isNotEmpty(environmentEntry.getValue().entrySet())) {
									for (Entry<String, List<String>> applicationEntry : environmentEntry
											.getValue().entrySet()) {
										String applicationName = applicationEntry.getKey();
										if (filter.isApplicationNameFiltered(applicationName)) {
											continue;
										}

										ViewNode appNode = envNode.getChild(applicationName);
										if (appNode == null) {
											appNode = new ViewNode(StringUtils.abbreviate(applicationName, 20),
													applicationName);
											envNode.add(appNode);
										}

										List<String> projectNames = applicationEntry.getValue();
										if (CollectionUtils.isNotEmpty(projectNames)) {
											for (String projectName : projectNames) {
												// A filtered project gets no project node and no
												// version leaf.
												if (filter.isProjectNameFiltered(projectName)) {
													continue;
												}

												ViewNode projNode = appNode.getChild(projectName);
												if (projNode == null) {
													projNode = new ViewNode(StringUtils.abbreviate(projectName,
															20), projectName);
													appNode.add(projNode);
												}
												// createNodeName must yield the same string that
												// JobRequest.getNodeName gave while building
												// requestsMap, or no request will match.
												JobRequest request = requestsMap.get(getRequestKey(projectName,
														JobRequest.createNodeName(displayname, hostname),
														environmentName, applicationName));
												if (request != null) {
													String version = JobRequest.getVersion(request);
													// Skipping here leaves out only the version leaf;
													// the project node added above stays in the tree.
													if (filter.isVersionFiltered(version)) {
														continue;
													}
													// The leaf shows the version as its label. Its
													// second text adds the user and start date of the
													// latest deployment.
													projNode.add(new ViewNode(version, "Version: "
															+ version + " - Deployed by " + request.getUserName()
															+ " on " + request.getStartDate(), true, true));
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
		return serversNode;
	}
	
	/**
	 * Joins the four parts with underscores, for example "P_web-h1_prod_app" for P, "web-h1", prod
	 * and app. A null part turns into the text "null".
	 */
	private String getRequestKey(String projectName, String nodeName, String environmentName,
			String applicationName) {
		return projectName + "_" + nodeName + "_" + environmentName + "_" + applicationName;
	}

	@Override
	public List<Server> findInfrastructure() {
		return serverRepository.findServers4Infrastructureview();
	}

	/**
	 * This restore path updates existing servers. The collected messages are written to the log in
	 * the finally block, even if the restore throws.
	 */
	@Override
	public Server restoreServer(XmlServer xmlServer, RapidDeployLog log) {
		List<Message> msgs = new ArrayList<>();
		try {
			return restoreServer(xmlServer, true, msgs);
		} finally {
			log.logMessages(msgs);
		}
	}

	/**
	 * With updateExisting false, an existing server is returned unchanged, but the SUCCESS message
	 * is still added.
	 */
	@Override
	public Server restoreServer(XmlServer xmlServer, List<Message> msgs) {
		return restoreServer(xmlServer, false, msgs);
	}

	/**
	 * Whether the server exists is decided by whether validateServer throws. The catch block is
	 * the create branch. The server starts as a new object so that branch has something to fill
	 * when the lookup throws before assigning.
	 */
	private Server restoreServer(XmlServer xmlServer, boolean updateExisting, List<Message> msgs) {
		if (msgs == null) {
			msgs = new ArrayList<>();
		}
		Server server = new Server();
		try {
			server = environmentValidationService.validateServer(xmlServer.getDisplayname(), false);
			if (updateExisting) {
				updateServer(xmlServer, server, msgs);
				// On update, all stored properties are deleted first and then replaced by those in
				// the XML, so the result matches the XML exactly.
				deleteAllEnvironmentProperties(server, msgs);
				insertEnvironmentProperties(xmlServer, server, msgs);
				serverRepository.save(server);
			}
		} catch (Exception e) {
			// The Server does not exist
			updateServer(xmlServer, server, msgs);
			serverRepository.insert(server);
			// The set must exist before insertEnvironmentProperties, which adds each new property
			// to it.
			server.setEnvironmentProperties(new HashSet<>());
			insertEnvironmentProperties(xmlServer, server, msgs);
			loadCurrentUser().setActiveNodes(null);
		}
		msgs.add(new Message(Severity.INFO, "Restore Server", "SUCCESS: The Server ["
				+ xmlServer.getDisplayname() + "] was successfully restored."));
		return server;
	}

	/**
	 * Each property is deleted by id and then removed through the iterator. Removing it from the
	 * set directly while looping would break the iteration.
	 */
	private void deleteAllEnvironmentProperties(Server server, List<Message> msgs) {
		if (CollectionUtils.isNotEmpty(server.getEnvironmentProperties())) {
			for (Iterator<EnvironmentProperty> iterator = server.getEnvironmentProperties()
					.iterator(); iterator.hasNext();) {
				EnvironmentProperty environmentProperty = iterator.next();
				environmentPropertyRepository.deleteById(environmentProperty.getId());
				iterator.remove();
				msgs.add(new Message(Severity.INFO, "Remove Environment Server Property",
						"SUCCESS: The server [" + server.getDisplayname() + "] property with the key ["
								+ environmentProperty.getKey() + "] was removed."));
			}
		}
	}

	private void insertEnvironmentProperties(XmlServer xmlServer, Server server, List<Message> msgs) {
		if (CollectionUtils.isNotEmpty(xmlServer.getProperties())) {
			for (XmlEnvironmentProperty property : xmlServer.getProperties()) {
				insertEnvironmentProperty(server, property.getKey(), property.getValue(), msgs);
			}
		}
	}

	/**
	 * The server's property collection must be non-null; callers set a fresh HashSet first. The
	 * property is stored on its own, linked back to the server, and then added to the in-memory
	 * set.
	 */
	private void insertEnvironmentProperty(Server server, String key, String value, List<Message> msgs) {
		EnvironmentProperty environmentProperty = new EnvironmentProperty(key, value);
		environmentProperty.setServer(server);
		environmentPropertyRepository.insert(environmentProperty);
		server.getEnvironmentProperties().add(environmentProperty);
		msgs.add(new Message(Severity.INFO, "Add Environment Server Property",
				"SUCCESS: The server [" + server.getDisplayname() + 
				"] property with the key [" + environmentProperty.getKey() + "] was added."));
	}

	/**
	 * The license check runs after the hostname has been set, so the node count uses the restored
	 * hostname. A server is enabled only if the XML says so and the license allows it. Any
	 * existing plugin data set is replaced by a new one holding the XML plugin data, which the
	 * migration service then processes.
	 */
	private void updateServer(XmlServer xmlServer, Server server, List<Message> msgs) {
		server.setDisplayname(xmlServer.getDisplayname());
		server.setHostname(xmlServer.getHostname());
		server.setProduct(xmlServer.getProduct());
		server.setVersion(xmlServer.getVersion());
		server.setBuildStore(xmlServer.getBuildStore());
		server.setServerEnabled(xmlServer.isEnabled() && canAddNewNodes(server));
		server.setPluginDataSet(new PluginDataSet());
		server.getPluginDataSet().setPluginData(xmlServer.getPluginData());
		msgs.addAll(migrationService.updateServer(server, true, false));
	}

	/**
	 * Flips the enabled flag. The license is checked only when turning a disabled server on. The
	 * permission check sits inside the try, so a missing permission, like any other exception,
	 * comes back as an ERROR message.
	 */
	@Override
	public List<Message> enableDisableServer(String displayname) {
		List<Message> msgs = new ArrayList<>();
		try {
			checkCurrentUserAuthorization(Permissions.RESOURCES_SVR_ENABLE);
			Server server = serverRepository.findById(displayname);
			if (!server.getServerEnabled() && !canAddNewNodes(server)) {
				msgs.add(new Message(Severity.ERROR, "Invalid License", "ERROR, The application "
						+ "has exceeded the maximum number of allowed nodes for current License. "
						+ "Please contact Examplesoft."));
				return msgs;
			}
			server.setServerEnabled(!server.isEnabled());
			serverRepository.save(server);
			loadCurrentUser().setActiveNodes(null);
			msgs.add(new Message(Severity.INFO, "Update Server", "SUCCESS: The Server ["
					+ server.getDisplayname() + "] has been " + (server.isEnabled() ? "enabled" : "disabled")
					+ "."));
		} catch(Exception e) {
			msgs.add(new Message(Severity.ERROR, "Update Server",
					"ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	/**
	 * Loads the resource list and removes this server's scope from every resource that is not one
	 * of the server's selected resources. It then adds the scope to each selected resource that
	 * lacks it. The file is written once, and only if something changed. Example: switching
	 * transport from resource A to B takes the scope off A, puts it on B, and writes the file
	 * once.
	 */
	private List<Message> updatedServerResources(Server server) {
		List<Message> msgs = new ArrayList<>();
		try {
			if (server != null) {
				boolean updated = false;
				ResourceList resourceList = ResourceList.load();
				String serverName = server.getDisplayname();
				Collection<Resource> resources = resourceList.getResourcesBy(new ServerResourceScope(serverName));
				if (CollectionUtils.isNotEmpty(resources)) {
					for (Resource resource : resources) {
						// Resources still selected by the server keep their scope. Only a removal
						// that actually changed something counts as an update.
						if (!Strings.CS.equals(resource.getName(), server.getSelectedTransportResourceName())
								&& !Strings.CS.equals(resource.getName(), server.getSelectedCloudProviderResourceName())
								&& resource.removeAllServerResourceScope(serverName)) {
							if (resource.getResourceFormat().equals(ResourceFormat.Transport)) {
								msgs.add(new Message(Severity.INFO, "Update Server Resource",
										"INFO: Transport Resource [" + resource.getName()
												+ "] was updated."));
							} else {
								msgs.add(new Message(Severity.INFO, "Update Server Resource",
										"INFO: Cloud Provider Resource [" + resource.getName()
												+ "] was updated."));
							}
							updated = true;
						}
					}
				}

				if (StringUtils.isNotBlank(server.getSelectedTransportResourceName())) {
					Resource resource = resourceList
							.getResourceByName(server.getSelectedTransportResourceName());
					if (resource != null && !resource.hasServerScope(serverName)) {
						resource.addServerScope(serverName);
						msgs.add(new Message(Severity.INFO, "Update Server Resource",
								"INFO: Transport Resource [" + server.getSelectedTransportResourceName()
										+ "] was updated."));
						updated = true;
					}
				}

				if (StringUtils.isNotBlank(server.getSelectedCloudProviderResourceName())) {
					Resource resource = resourceList
							.getResourceByName(server.getSelectedCloudProviderResourceName());
					if (resource != null && !resource.hasServerScope(serverName)) {
						resource.addServerScope(serverName);
						msgs.add(new Message(Severity.INFO, "Update Server Resource",
								"INFO: Cloud Provider Resource [" 
										+ server.getSelectedCloudProviderResourceName()
										+ "] was updated."));
						updated = true;
					}
				}

				if (updated) {
					resourceList.writeFile();
				}
			}
		} catch (Exception e) {
			// The partial INFO messages are cleared on failure, so the caller sees a single ERROR
			// and nothing that looks like success.
			msgs.clear();
			msgs.add(new Message(Severity.ERROR, "Update Server Resource", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	/**
	 * Same as the first loop of updatedServerResources, but with no exempt resources: every scope
	 * for this name is removed. A blank name does nothing.
	 */
	private List<Message> deleteAllServerResourceScopes(String serverDisplayName) {
		List<Message> msgs = new ArrayList<>();
		try {
			if (StringUtils.isNotBlank(serverDisplayName)) {
				boolean updated = false;
				ResourceList resourceList = ResourceList.load();
				Collection<Resource> resources = resourceList
						.getResourcesBy(new ServerResourceScope(serverDisplayName));
				if (CollectionUtils.isNotEmpty(resources)) {
					for (Resource resource : resources) {
						if (resource.removeAllServerResourceScope(serverDisplayName)) {
							if (resource.getResourceFormat().equals(ResourceFormat.Transport)) {
								msgs.add(new Message(Severity.INFO, "Delete Server Resource Scopes",
										"INFO: Transport Resource [" + resource.getName()
										+ "] was updated."));
							} else {
								msgs.add(new Message(Severity.INFO, "Delete Server Resource Scopes",
										"INFO: Cloud Provider Resource [" + resource.getName()
										+ "] was updated."));
							}
							updated = true;
						}
					}
				}

				if (updated) {
					resourceList.writeFile();
				}
			}
		} catch (Exception e) {
			msgs.clear();
			msgs.add(new Message(Severity.ERROR, "Delete Server Resource Scopes",
					"ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	/**
	 * Disables enabled servers, in the order the repository lists them, until the active node
	 * count is no larger than the licensed count. Each disabled server lowers the count by its
	 * number of hostnames. Example: allowed 5, active 8, first two servers with 2 hostnames each
	 * gives 8 to 6 to 4, then the loop stops. Any failure adds an ERROR after the warnings already
	 * collected.
	 */
	@Override
	public List<Message> reduceActiveNodes() {
		List<Message> msgs = new ArrayList<>();
		try {
	        Object allowedNodesObj = getAllowedNodes();
	   		if (allowedNodesObj == null) {
	   			throw new RapidDeployBusinessException("Allowed Nodes is EMPTY!");
	   		} else {
	   			// A value that is not numeric becomes 0 through toInt, which the next check
	   			// rejects.
	   			int allowedNodes = NumberUtils.toInt(allowedNodesObj.toString());
	   			if (allowedNodes == 0) {
	   				throw new RapidDeployBusinessException("Allowed Nodes is 0!");
	   			}
	   			
		   		int activeNodes = serverRepository.countAllActiveNodes();
				msgs.add(new Message(Severity.WARNING, "Active Nodes Reduce",
						"WARN: The application has installed an active license which allows ["
								+ allowedNodes + "] nodes. The applicacion has currently ["
								+ activeNodes + "] active nodes which will be reduced to the number licensed."));
			
				List<String> enabledServerDisplayNames = serverRepository.findAllServerDisplayNames(true);
				while (activeNodes > allowedNodes) {
					if (CollectionUtils.isEmpty(enabledServerDisplayNames)) {
						throw new RapidDeployBusinessException("There is no enabled servers!");
					}
					// Each pass takes the first remaining name off the list, so a server is never
					// disabled twice. Running out of names throws, and that is reported as an
					// ERROR.
					Server server = serverRepository.findById(enabledServerDisplayNames.remove(0));
					server.setServerEnabled(false);
					serverRepository.save(server);
					activeNodes -= server.getHostnames().size();
					// The user's active count is updated after every disabled server, so it
					// matches what has been saved so far.
					loadCurrentUser().setActiveNodes(activeNodes);
					msgs.add(new Message(Severity.WARNING, "Active Nodes Reduce",
							"WARN: The Server [" + server.getDisplayname() + "] has been disabled."));
					// The loop also stops early if the inherited hasAnyErrorMessage finds an error
					// among the collected messages.
					if (hasAnyErrorMessage(msgs)) {
						break;
					}
				}
			}
		} catch (Exception e) {
			msgs.add(new Message(Severity.ERROR, "Disable Servers",
					"ERROR: " + e.getMessage()));
		}
		return msgs;
	}
}
