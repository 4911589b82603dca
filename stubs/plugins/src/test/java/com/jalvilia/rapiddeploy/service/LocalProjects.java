package com.jalvilia.rapiddeploy.service;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.plugins.artifact.local.LocalArtifactRepositoryHandler;
import com.jalvilia.rapiddeploy.plugins.scm.local.LocalScmHandler;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects kept by the local SCM and artifact repository stand-in plugins, created as the project page does:
 * the plugins selected and their data (the defaults of their ui-plugin.xml) kept in the project's plugin data set.
 */
public final class LocalProjects {

    private LocalProjects() {
    }

    public static Project newProject(String name) {
        Project project = new Project();
        project.setName(name);
        project.setDescription("project " + name);
        project.setEnabled(true);
        project.setOrchestrationFileName("orchestration.xml");
        project.setSelectedScmPluginName(LocalScmHandler.PLUGIN_NAME);
        project.setSelectedArtifactPluginName(LocalArtifactRepositoryHandler.PLUGIN_NAME);
        List<ProjectPlugin> plugins = new ArrayList<>();
        for (AbstractPluginHandler<?> plugin : new AbstractPluginHandler<?>[] { new LocalScmHandler(), new LocalArtifactRepositoryHandler() }) {
            plugin.init(project);
            ProjectPlugin projectPlugin = new ProjectPlugin();
            projectPlugin.setClassname(plugin.getClass().getName());
            projectPlugin.setPluginName(plugin.getPluginName());
            projectPlugin.setPluginType(plugin.getPluginType());
            projectPlugin.setPluginVersion(plugin.getPluginVersion());
            projectPlugin.setActive(true);
            projectPlugin.setData(plugin.getPluginData());
            plugins.add(projectPlugin);
        }
        ProjectPlugins projectPlugins = new ProjectPlugins();
        projectPlugins.setProjectPlugins(plugins);
        project.setPluginDataSet(new PluginDataSet());
        project.getPluginDataSet().setPluginData(ObjectToXMLFileWriter.objectToXml(projectPlugins));
        return project;
    }

    /** Creates the project with its files, signed in as the super user, and loads it as the pages do. */
    public static Project create(String name) {
        ServerContext.signInAsSuperUser();
        ProjectService projectService = ServerContext.get().getBean(ProjectService.class);
        List<Message> msgs = projectService.createProject(newProject(name), true);
        assertFalse(Message.hasAnyError(msgs));
        return projectService.loadProjectByName(name, true, true, true);
    }
}
