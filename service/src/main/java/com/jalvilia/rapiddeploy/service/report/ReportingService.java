/*
 * Service contract for loading report plugins, listing them and rendering a report to bytes, using
 * the same transaction settings as ChartService.
 */
package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface ReportingService extends RapidDeployService {

    IPluginFunction loadReportingPlugin(String pluginName, PluginType pluginType, String version);

    List<IPluginFunction> getAllReportingPlugins();

    /**
     * The plugin type is passed here as a String, unlike the PluginType used when loading; the
     * rendered report comes back as raw bytes.
     */
    byte[] generateReport(String pluginType, PluginData properties) throws RapidDeployException;

}
