/*
 * Finds the resource plugin for a Resource and asks the plugin service to initialise one only when
 * none is attached or the attached plugin's name differs from the resource type. It returns
 * whatever plugin the resource holds afterwards, or null for a null resource.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class ResourceHandlerFactory {

    public static IPluginResource getResourcePluginImpl(final Resource resource) {

        if (resource != null) {
            // Strings.CS.equals is case-sensitive and null-safe. An attached plugin whose name
            // matches the type is reused without calling the plugin service.
            if (resource.getResourcePlugin() == null || !Strings.CS.equals(resource.getResourcePlugin().getPluginName(), resource.getResourceType())) {
                IPluginService pluginService = PluginServiceFactory.createPluginService();

                if (StringUtils.isBlank(resource.getResourceType())) {
                    // Get the default plugin.
                    for (IPluginFunction plugin : pluginService.getPluginsByType(PluginType.resource)) {
                        if (plugin instanceof IPluginResource && plugin.isDefaultSelected()) {
                            IPluginResource defaultPlugin = (IPluginResource) plugin;
                            defaultPlugin.init(resource);
                            resource.setResourceType(defaultPlugin.getPluginName());
                            break;
                        }
                    }

                } else {
                    // The lookup passes a null version. If it does not return an IPluginResource,
                    // nothing is initialised and the plugin already attached, if any, is returned
                    // unchanged.
                    IPluginFunction plugin = pluginService.getPluginByNameAndTypeAndVersion(resource.getResourceType(), PluginType.resource, null);
                    if (plugin instanceof IPluginResource) {
                        IPluginResource resourcePlugin = (IPluginResource) plugin;
                        resourcePlugin.init(resource);
                    }
                }
            }

            return resource.getResourcePlugin();
        }

        return null;
    }

}
