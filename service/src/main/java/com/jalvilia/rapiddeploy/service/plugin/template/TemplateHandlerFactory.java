/*
 * Resolves a template plugin by name through the plugin service, casts it to the template handler
 * type and runs init on it before returning, so callers only ever receive an initialized handler.
 */
package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class TemplateHandlerFactory {

	public static AbstractTemplateHandler getTemplateImpl(String plugin) {
		// Null, empty and whitespace-only names are rejected before any plugin lookup.
		if (StringUtils.isBlank(plugin)) {
			throw new RapidDeployException("The template plugin name is not defined.");
		}
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		// The lookup passes the name and the template type with no version.
		AbstractTemplateHandler templateHandler = (AbstractTemplateHandler) pluginService.getPluginByNameAndTypeAndVersion(plugin, PluginType.template, null);
		if (templateHandler == null) {
			throw new RapidDeployException("Unable to load the template named [" + plugin + "].");
		}
		templateHandler.init();
		return templateHandler;
	}
}
