/*
 * Finds integration plugins by name and version through a newly created plugin service, and can
 * initialise them on request.
 */
package com.jalvilia.rapiddeploy.service.integration;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

public class IntegrationHandlerFactory {

	public static IPluginIntegration getIntegrationImpl(String pluginName, String pluginVersion) {
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		// The cast assumes that whatever the plugin service returns for the integration type
		// implements IPluginIntegration; a null result passes straight through.
		return (IPluginIntegration) pluginService.getPluginByNameAndTypeAndVersion(pluginName, PluginType.integration, pluginVersion);
	}

	public static IPluginIntegration loadIntegrationPlugin(String pluginName, String pluginVersion) {
		IPluginIntegration pluginIntegration = getIntegrationImpl(pluginName, pluginVersion);
		// When no plugin matches, null is returned and init() is never called.
		if (pluginIntegration != null) {
			pluginIntegration.init();
		}
		return pluginIntegration;
	}

}
