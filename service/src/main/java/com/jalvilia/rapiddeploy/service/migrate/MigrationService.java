/*
 * Contract for migrating stored plugin configuration of servers, projects and resources, with each
 * operation returning a list of Message results. The type-level SUPPORTS joins a caller's
 * transaction without starting one, and its noRollbackFor=Exception stops exceptions from marking
 * it for rollback. Every update method overrides this with its own REQUIRED annotation. In Spring
 * a method-level annotation replaces the type-level one, so those methods always run in a
 * transaction but do not carry noRollbackFor. cleanUpPluginXML keeps the type-level setting.
 */
package com.jalvilia.rapiddeploy.service.migrate;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation=Propagation.SUPPORTS, noRollbackFor=Exception.class)
public interface MigrationService extends RapidDeployService {

	//
	// *************************************************************************
	// METADATA
	// *************************************************************************
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> upgradeServerPlugins(boolean ignoreErrors);

	/**
	 * Same REQUIRED transaction as the server variant, applied to projects.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> upgradeProjectPlugins(boolean ignoreErrors);

	/**
	 * Unlike the server and project variants, this takes no ignoreErrors flag.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> upgradeResourcePlugins();

	/**
	 * Runs in its own REQUIRED transaction, so when called with no outer transaction it forms one
	 * unit of work.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> upgradeAllPlugins(boolean ignoreErrors);

	//
	// *************************************************************************
	// PROJECTS
	// *************************************************************************
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateProject(Project project, boolean ignoreResourceErrors);

	/**
	 * Differs from the two-argument overload only by the explicit save flag.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateProject(Project project, boolean ignoreResourceErrors, boolean save);

	//
	// *************************************************************************
	// SERVERS
	// *************************************************************************
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateServer(String serverName, boolean ignoreResourceErrors);

	/**
	 * Same update, keyed by a Server object instead of a server name.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateServer(Server server, boolean ignoreResourceErrors);

	/**
	 * Name-keyed overload with an explicit save flag.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateServer(String serverName, boolean ignoreResourceErrors, boolean save);

	/**
	 * Object-keyed overload with an explicit save flag.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateServer(Server server, boolean ignoreResourceErrors, boolean save);

	//
	// *************************************************************************
	// RESOURCES
	// *************************************************************************
	@Transactional(propagation=Propagation.REQUIRED)
	public List<Message> updateResource(Resource resource);

	//
	// *************************************************************************
	// PLUGINS
	// *************************************************************************
	public void cleanUpPluginXML(PluginDataSet plugin);
}
