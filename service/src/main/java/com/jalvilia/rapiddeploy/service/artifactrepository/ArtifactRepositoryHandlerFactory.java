/*
 * Resolves the artifact-repository plugin for a project, either from the handler cached on the
 * project or by loading the plugin the project names and initialising it. Both entry points first
 * check that the project exists and has a plugin name selected.
 */
package com.jalvilia.rapiddeploy.service.artifactrepository;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class ArtifactRepositoryHandlerFactory {

	/**
	 * Returns the project's cached handler when it is set. Otherwise it builds one and stores it
	 * on the project, so later calls share that instance. A cached handler is returned as is,
	 * without init being called again.
	 */
	public static IPluginArtifact getArtifactRepositoryType(Project project) {
		if (project == null) {
			throw new RapidDeployException("The project is not defined.");
		}
		if (StringUtils.isBlank(project.getSelectedArtifactPluginName())) {
			throw new RapidDeployException("The project named [" + project.getName()
					+ "] does not have a artifact plugin selected.");
		}

		IPluginArtifact artifactHandler = project.getArtifactHandler();

		if (artifactHandler == null) {
			artifactHandler = ArtifactRepositoryHandlerFactory.getNewArtifactRepositoryType(project);
			project.setArtifactHandler(artifactHandler);
		}

		return artifactHandler;
	}

	/**
	 * Builds a new handler on every call and does not cache it on the project.
	 */
	public static IPluginArtifact getNewArtifactRepositoryType(Project project) {
		if (project == null) {
			throw new RapidDeployException("The project is not defined.");
		}
		if (StringUtils.isBlank(project.getSelectedArtifactPluginName())) {
			throw new RapidDeployException("The project named [" + project.getName()
					+ "] does not have a artifact plugin selected.");
		}

		IPluginService pluginService = PluginServiceFactory.createPluginService();
		// Looked up by the project's selected plugin name and the artifact plugin type, with a
		// null version argument.
		IPluginArtifact artifactHandler = (IPluginArtifact) pluginService.getPluginByNameAndTypeAndVersion(
				project.getSelectedArtifactPluginName(), PluginType.artifact, null);

		// If the plugin could no longer be found then the user needs to rectify this
		if (artifactHandler == null) {
			throw new RapidDeployException("The project [" + project.getName()
					+ "] does not have an artifact plugin defined.  The plugin may have been updated, please use the plugin manager to update all project plugin data with the new version.");
		}
		// Binds the handler to this project before returning; AbstractArtifactRepositoryHandler
		// throws on each of its other init overloads.
		artifactHandler.init(project);
		return artifactHandler;
	}

}
