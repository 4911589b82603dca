/*
 * Returns the cloud provider handler for a server. It reuses the handler cached on the server when
 * that handler's plugin name matches the server's selected plugin name. Otherwise it loads the
 * plugin by name through the plugin service, initialises it with the server and caches it back on
 * the server.
 */
package com.jalvilia.rapiddeploy.service.plugin.provide;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class CloudProviderHandlerFactory 
{
	public static AbstractCloudProviderHandler getCloudProviderImpl(Server server)
	{
		// A null server and a blank selected plugin name fail fast with RapidDeployException,
		// before any plugin lookup is made.
		if (server == null)
		{
			throw new RapidDeployException("The server is not defined.");
		}
		
		if (StringUtils.isBlank(server.getSelectedCloudProviderPluginName()))
		{
			throw new RapidDeployException("The server named [" + server.getDisplayname() + "] does not have a cloud provider plugin selected.");
		}
		
		AbstractCloudProviderHandler cloudProviderHandler = (AbstractCloudProviderHandler)server.getCloudProviderHandler();
		
		// A handler cached for an earlier selection is replaced: if the server cached plugin A and
		// now selects B, the name check fails and B is loaded.
		if (cloudProviderHandler == null
				||
				(!cloudProviderHandler.getPluginName().equals(server.getSelectedCloudProviderPluginName())))
		{
			IPluginService pluginService = PluginServiceFactory.createPluginService();
			cloudProviderHandler = (AbstractCloudProviderHandler)pluginService.getPluginByNameAndTypeAndVersion(server.getSelectedCloudProviderPluginName(), 
					PluginType.cloudProvider,
					null);
			if (cloudProviderHandler == null)
			{
				throw new RapidDeployException("Unable to load the cloud provider plugin for server named [" + server.getDisplayname() + "], the plugin named [" + server.getSelectedCloudProviderPluginName() +
						"] does not exist.  The plugin may have been updated, please use the plugin manager to update all server plugin data with the new version.");
			}			
			// Initialising before storing means the server only caches a handler that has already
			// been bound to it.
			cloudProviderHandler.init(server);
			server.setCloudProviderHandler(cloudProviderHandler);
		}
		return cloudProviderHandler;
	}
}
