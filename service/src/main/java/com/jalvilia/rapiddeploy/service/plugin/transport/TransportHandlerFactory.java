/*
 * Resolves the transport handler for a server and caches it on that server. A server that is null,
 * or that has a blank selected plugin name, fails with RapidDeployException before any lookup. If
 * the cached handler's plugin name still matches the selection, that instance is returned as is.
 * Otherwise the plugin is looked up by name and transport type, initialized with the server and
 * stored back on it, so later calls with the same selection skip both the lookup and the init.
 */
package com.jalvilia.rapiddeploy.service.plugin.transport;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class TransportHandlerFactory {
	
	public static AbstractTransportHandler <?> getTransportImpl(Server server) {
		if(server == null)  {
			throw new RapidDeployException("The server is not defined.");
		} else if(StringUtils.isBlank(server.getSelectedTransportPluginName())) {
			throw new RapidDeployException("The server [" + server.getDisplayname() + "] does not have a transport plugin defined.  The plugin may have been updated, please use the plugin manager to update all server plugin data with the new version.");
		}
		
		// check to see if the handler has already been set before doing a lookup
		AbstractTransportHandler transportHandler = (AbstractTransportHandler) server.getTransportHandler();
		// A name mismatch means the server's selected plugin changed after caching, so the stale
		// handler is replaced rather than reused.
		if(transportHandler == null || !transportHandler.getPluginName().equals(server.getSelectedTransportPluginName())) {
			
			// lookup the plugin then
			IPluginService pluginService = PluginServiceFactory.createPluginService();

			transportHandler = (AbstractTransportHandler) pluginService.getPluginByNameAndTypeAndVersion(
					server.getSelectedTransportPluginName(), PluginType.transport, null);
			// An unknown plugin name surfaces as RapidDeployException, not as a null return.
			if(transportHandler == null) {
				throw new RapidDeployException("Unable to load the transport plugin for server named [" + server.getDisplayname() + "], the plugin named [" +server.getSelectedTransportPluginName()+ "] does not exist.");
			}
			// initialize the plugin and set it
	        transportHandler.init(server);
	        // Storing the handler on the server lets the next call take the cached path.
	        server.setTransportHandler(transportHandler);
		
		}
		
		return transportHandler;
	}

}
