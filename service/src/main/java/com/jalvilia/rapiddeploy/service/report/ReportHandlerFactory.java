/*
 * Looks up a report plugin by name through the plugin service and returns it after calling its
 * no-argument init.
 */
package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginReport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

public class ReportHandlerFactory {

    public static IPluginReport geReportImpl(String pluginName) {
        IPluginService pluginService = PluginServiceFactory.createPluginService();
        IPluginReport repositoryHandler = (IPluginReport) pluginService.getPluginByNameAndTypeAndVersion(pluginName,
                PluginType.report, null);
        // Throws instead of returning null, so callers always receive an initialised handler.
        if (repositoryHandler == null) {
            throw new RuntimeException("There are no Reporting Plugins defined!");
        }
        repositoryHandler.init();
        return repositoryHandler;
    }

}
