/*
 * Base for integration plugins that refuses context-specific setup: each init overload here throws
 * a RuntimeException, the no-argument one included. A concrete plugin must override whichever init
 * its caller uses. IntegrationHandlerFactory.loadIntegrationPlugin calls init() on every plugin it
 * finds, so a plugin built on this base has to override that overload before it can be loaded that
 * way. The protected getters give subclasses the server, environment and integration services,
 * fetched by bean name from the application context.
 */
package com.jalvilia.rapiddeploy.service.integration;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.IntegrationService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

/**
 * Base class for integration plugins, which cannot be initialised with a
 * project, environment, server or resource.
 * 
 * @param <T>
 *            RapidDeploy type to load
 */
public abstract class AbstractIntegrationHandler<T> extends AbstractPluginHandler<T> implements IPluginIntegration {

	private static final long serialVersionUID = 2076661661601853878L;

	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for integration plugins");
	}

	@Override
	public void init(Project project) {
		throw new RuntimeException("Cannot specify an project for integration plugins");
	}

	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify a project and environment for integration plugins");
	}

	@Override
	public void init() {
		throw new RuntimeException("Cannot specify nothing for integration plugins");
	}

	@Override
	public void init(Server server) {
		throw new RuntimeException("Cannot specify a server for integration plugins");
	}

	@Override
	public void init(Resource resource) {
		throw new RuntimeException("Cannot specify a resource for integration plugins");
	}

	/**
	 * Each service is looked up by bean name on every call, so no service reference is kept in
	 * this serializable handler's fields.
	 */
	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}

	protected EnvironmentService getEnvironmentService() {
		return AppContext.get().getBean("environmentService", EnvironmentService.class);
	}

	protected IntegrationService getIntegrationService() {
		return AppContext.get().getBean("integrationService", IntegrationService.class);
	}

}
