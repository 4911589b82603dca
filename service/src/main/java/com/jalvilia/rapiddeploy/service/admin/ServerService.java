package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.util.Collection;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface ServerService extends RapidDeployService, LazyModelService<Server>  {
	/**
	 * Create a New {@link Server} with no associated {@link Project}
	 *
	 * @param server
     * @return List
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> createServer(Server server);

	/**
	 * Change {@link Server} details. Automatically create {@link Environment}
	 * if it does not exist in system.
	 *
	 * @param server
     * @return List
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> updateServer(Server server);

	/**
	 * Delete existing {@link Server} and it's associated no more used
	 * {@link Environment}
	 *
	 * @param serverDisplayName
     * @return List
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> deleteServer(String serverDisplayName);

	/**
	 * Load details from {@link EnvironmentConfig} to ServerTree object
	 *
	 * @return List
	 */
	List<Server> findAll(boolean all);

	/**
	 * Load a collection of servers matching names in the list.
	 * @param names
	 */
	@Transactional(readOnly = true)
	List<Server> findByNames(boolean enabled, List<String> names);

	/**
	 * Load details from {@link EnvironmentConfig} to ServerTree object
	 *
	 * @param label
	 * @return ServerTree
	 */
	Server loadServerObjectTreeByDisplayName(String label);
	// REQUIRED replaces the interface-level noRollbackFor, so an unchecked exception rolls back
	// the plugin update.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> updateServerPlugin(String displayName, ResourceFormat format, Collection<DynamicField> dynamicFields);
	// Parameterless form alongside findAll(boolean) above.
	List<Server> findAllServers();
	/**
	 * Load Server Details based on DisplayName
	 * 
	 * @param displayName
	 * @param fullLoad
	 */
	Server loadServerByDisplayname(String displayName, boolean fullLoad, boolean includeDetails);
	/**
	 * Return the count of all servers in the DB.
	 */
	Long countAllServers();

	// Returns display names only; the overload below can restrict the result to available servers.
	List<String> findAllServerDisplayNames();
	// Availability filter on the same list as the parameterless form.
	List<String> findAllServerDisplayNames(boolean available);
	/**
	 * Verify that the server name doesn't currently exist.
	 * 
	 * @param name
	 */
	boolean validatebyName(String name, boolean newEntry);

	// Keyed by server display name, whereas EnvironmentService.getProjectNames takes an
	// Environment.
	List<String> getProjectNames(String name);

	// Object form of getProjectNames, with the same key.
	List<Project> getProjects(String name);

	// REQUIRED, so discovery runs in its own transaction when none is active, and an unchecked
	// exception rolls it back.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> discoverServer(Server server);

	// Builds the tree for the named view from the given job requests, narrowed by the filter.
	ViewNode buildServersTreeView(String viewName, Collection<JobRequest> jobRequests, ViewFilter filter);

	// Reports through the RapidDeployLog; the overload below takes a message list instead.
	@Transactional(propagation = Propagation.REQUIRED)
	Server restoreServer(XmlServer xmlServer, RapidDeployLog log);

	// Same restore with a caller-supplied message list, returning the restored Server.
	@Transactional(propagation = Propagation.REQUIRED)
	Server restoreServer(XmlServer xmlServer, List<Message> messages);

	/**
	 * Toggle a Server enable/disable functionality.  On disable, it will also disable environments and projects associated with an environment.
	 * @param id The id of the server (from the UI)
	 * @return The list of messages from this operation.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> enableDisableServer(String id);

	// No filter parameters; runs under SUPPORTS.
	List<Server> findInfrastructure();

	/**
	 *  Simple API to reduce the active nodes of a Remote Server by 1.
	 *  When the nodes are out of range, disable the server and repopulate the active nodes with the total nodes.
	 *  When the total nodes are 1, also disabled based on a failed job so we don't get into an unusable state.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> reduceActiveNodes();
}
