/*
 * Base class for transport plugins. It keeps the parent handler's no-argument init and rejects
 * every environment- or project-scoped init overload with a RuntimeException. Subclasses must
 * supply job initialization, teardown and transport credentials.
 */
package com.jalvilia.rapiddeploy.service.plugin.transport;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

/**
 * Provide common capabilities for Transport (plugin) implementations.
 */
@Named("abstractTransportHandler")
public abstract class AbstractTransportHandler <T> extends AbstractPluginHandler<T> implements IPluginTransport {

	private static final long serialVersionUID = 704104151140835481L;
	
	/**
	 * Platform line separator, shared with subclasses that build multi-line text.
	 */
	protected static final String newline = System.getProperty("line.separator");
	
	@Override
	public void init() {
		super.init();
	}
	
	/**
     * Initializes the handler for the given job.
     * 
     * @param jobHandler
	 * @throws Exception 
     */
	public abstract JobCommand init(JobHandler <?> jobHandler) throws Exception;
	
	/**
	 * Transport handlers are not bound to an environment, so this overload always fails;
	 * TransportHandlerFactory initializes them with a Server instead.
	 */
	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for transport plugins");
	}

	@Override
	public void init(Project project) {
		// Always fails, for the same reason as the environment overload.
		throw new RuntimeException("Cannot specify a project for transport plugins");
	}

	public void init(Project project, Environment environment) {
		// Always fails, like the single-argument project and environment overloads.
		throw new RuntimeException("Cannot specify a project and environment for transport plugins");
	}
	
	public abstract void destroy();
	
	/**
	 * Gets transport specific credentials for this ITransport.
	 * 
	 * @return
	 */
	public abstract TransportCredentials getTransportCredentials();
}
