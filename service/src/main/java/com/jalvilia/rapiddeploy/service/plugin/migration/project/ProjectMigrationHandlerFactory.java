package com.jalvilia.rapiddeploy.service.plugin.migration.project;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectMigrationHandlerFactory {

    private static final Log log = LogFactory.getLog(ProjectMigrationHandlerFactory.class);

	/**
	 * Return the correct plugin for a desired project migration plugin by name within a project.
	 * The migration is stored in the project
	 *
	 * @param project the selected project being migrated
	 * @return the correct Migration plugin for the given project
	 */
	public static IPluginProjectMigration getMigrationType(final Project project) {
		final IPluginService pluginService = PluginServiceFactory.createPluginService();

		if (project == null) {
			throw new RapidDeployException("The project is not defined.");
		}

		// Make sure a migration plugin has been associated with the project
		if (StringUtils.isBlank(project.getSelectedMigrationPluginName())) {
			// A null return means no migration plugin is selected for the project, so callers must
			// handle null.
			return null;
		}

		// Return the deploy migration -- either cached, loaded, or throw an exception
		IPluginProjectMigration migrationHandler = project.getMigrationHandler();
		if (migrationHandler == null) {
			migrationHandler = (IPluginProjectMigration) pluginService.getPluginByNameAndTypeAndVersion(project.getSelectedMigrationPluginName(),
					PluginType.projectMigration, null);
			if (migrationHandler == null) {
				throw new RapidDeployException("The project [" + project.getName() + "] does not found the migration plugin ["
						+ project.getSelectedMigrationPluginName() + "].");
			}
			if (log.isDebugEnabled()) {
				log.debug("Migration Plugin: " + migrationHandler.hashCode());
			}

			// initialize the plugin and cache it once found and used
			migrationHandler.init(project);
			project.setMigrationHandler(migrationHandler);
		}
		return migrationHandler;
	}
}
