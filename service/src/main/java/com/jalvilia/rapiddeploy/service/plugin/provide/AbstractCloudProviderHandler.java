/*
 * Base for cloud provider plugin handlers: it holds the plugin-data key names and startup timing
 * constants shared by providers, and narrows how a handler can be initialised. The no-argument
 * init only defers to the parent, while the environment, project and project-with-environment
 * overloads each throw, so a cloud provider cannot be bound to those scopes.
 */
package com.jalvilia.rapiddeploy.service.plugin.provide;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

@Named("abstractCloudProviderHandler")
public abstract class AbstractCloudProviderHandler<T> extends AbstractPluginHandler<T> implements IPluginCloudProvider
{
    /**
     * Keys for entries in provider plugin data, kept as shared constants so subclasses and callers
     * refer to the same entry names.
     */
    public static final String PLUGINDATA_INSTANCEID = "instanceId";
	public static final String PLUGINDATA_IMAGENAME = "imageName";
	public static final String PLUGINDATA_IMAGEDESCRIPTION = "imageDescription";
	public static final String PLUGINDATA_VOLUMESIZE = "volumeSize";

	public static final String PLUGINDATA_PUBLICIP = "publicIp";
	public static final String PLUGINDATA_RUNNINGINSTANCES = "runningInstances";
	public static final String PLUGINDATA_FILTER_RUNNINGINSTANCES = "runningInstancesFilter";

	public static final String PLUGINDATA_SINGLE_ID_INSTANCES = "singleIdInstances";
	public static final String PLUGINDATA_SINGLE_ID_INSTANCES_FILTER = "singleIdInstancesFilter";
	
	protected static final String newline = System.getProperty("line.separator");

	public static final Integer CLOUD_STARTUP_TIMEOUT_ITERATIONS = 20;
	public static final Integer CLOUD_STARTUP_CHECK_PERIOD = 30000;
	public static final Integer CLOUD_STARTUP_INIT_PERIOD = 120000;
	

	private static final long serialVersionUID = 8613872462324158694L;

	@Override
	public void init() 
	{
		super.init();
	}

	/**
	 * Throws an unchecked RuntimeException instead of ignoring the call, so binding a cloud
	 * provider to an environment fails at the call site.
	 */
	public void init(Environment environment) 
	{
		throw new RuntimeException("Cannot specify an environment for cloud provider plugins");
	}

	@Override
	public void init(Project project) 
	{
		throw new RuntimeException("Cannot specify a project for cloud provider plugins");
	}

	public void init(Project project, Environment environment) 
	{
		throw new RuntimeException("Cannot specify a project and environment for cloud provider plugins");
	}
}
