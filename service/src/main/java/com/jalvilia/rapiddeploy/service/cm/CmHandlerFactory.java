/*
 * Resolves the source-control handler for a project. It rejects a null project or one with no SCM
 * plugin name. Otherwise it returns the handler cached on the project, or looks the plugin up by
 * name and scm type, initialises it with the project and caches it there.
 */
package com.jalvilia.rapiddeploy.service.cm;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CmHandlerFactory {

    private static final Log log = LogFactory.getLog(CmHandlerFactory.class);

    public static IPluginScm getCmType(Project project) {
        // Created before the checks below, so it is built even when the call then throws.
        IPluginService pluginService = PluginServiceFactory.createPluginService();
        if (project == null) {
            throw new RapidDeployException("The project is not defined.");
        } else if (StringUtils.isBlank(project.getSelectedScmPluginName())) {
            throw new RapidDeployException("The project named [" + project.getName() + "] does not have a SCM plugin selected.");
        }

        IPluginScm repositoryHandler = project.getScmHandler();

        if (repositoryHandler == null) {
            // The lookup passes a null version.
            repositoryHandler = (IPluginScm) pluginService.getPluginByNameAndTypeAndVersion(project.getSelectedScmPluginName(), PluginType.scm,
                null);

            if (repositoryHandler == null) {
                throw new RapidDeployException("The project [" + project.getName()
                    + "] does not have a source control management plugin defined.  "
                    + "The plugin may have been updated, please use the plugin manager to update"
                    + " all project plugin data with the new version.");
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Scm Plugin: " + repositoryHandler.hashCode());
                }
                // Runs once per project, because later calls find the cached handler at the step
                // above and return that same instance.
                repositoryHandler.init(project);
                project.setScmHandler(repositoryHandler);
            }
        }
        return repositoryHandler;
    }

}
