package com.jalvilia.rapiddeploy.service.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.plugins.resource.local.LocalLibraryFileHandler;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MigrationServiceTest {

    private final MigrationService migrationService = ServerContext.get().getBean(MigrationService.class);

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
    }

    private static List<ProjectPlugin> plugins(PluginDataSet dataSet) {
        return XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, dataSet.getPluginData()).getProjectPlugins();
    }

    /** The data set as the release 0.9.0 of its plugins kept it, with the field set to the value. */
    private static void olderRelease(PluginDataSet dataSet, String fieldKey, String value) {
        List<ProjectPlugin> plugins = plugins(dataSet);
        for (ProjectPlugin plugin : plugins) {
            plugin.setPluginName(plugin.getPluginName().replace("(v1.0.0)", "(v0.9.0)"));
            plugin.setPluginVersion("0.9.0");
            plugin.getData().setVersion("0.9.0");
            if (fieldKey != null) {
                plugin.getData().setFieldValue(fieldKey, value);
            }
        }
        ProjectPlugins projectPlugins = new ProjectPlugins();
        projectPlugins.setProjectPlugins(plugins);
        dataSet.setPluginData(ObjectToXMLFileWriter.objectToXml(projectPlugins));
    }

    @Test
    void upgradesTheTransportDataOfAServerToTheInstalledVersion() {
        Server server = LocalTargets.newServer("MstServer");
        server.setServerEnabled(true);
        olderRelease(server.getPluginDataSet(), "localHostnames", "localhost,mst-host");
        ServerContext.get().getBean(ServerRepository.class).insert(server);

        List<Message> msgs = migrationService.upgradeServerPlugins(true);
        assertFalse(Message.hasAnyError(msgs));
        assertTrue(msgs.stream().anyMatch(m -> m.getDetail() != null && m.getDetail().contains("[MstServer]")));

        Server upgraded = ServerContext.get().getBean(ServerService.class).loadServerByDisplayname("MstServer", true, false);
        List<ProjectPlugin> plugins = plugins(upgraded.getPluginDataSet());
        assertEquals(1, plugins.size());
        assertEquals("1.0.0", plugins.get(0).getPluginVersion());
        assertTrue(plugins.get(0).isActive());
        LocalTransportHandler transport = (LocalTransportHandler) upgraded.getTransportHandler();
        assertEquals("localhost,mst-host", DynamicFieldHelper.findDynamicFields(transport.getPluginData(), "localHostnames")
                .iterator().next().getFieldValue());
    }

    @Test
    void upgradesTheScmAndArtifactDataOfAProjectKeepingTheOlderData() {
        Project project = LocalProjects.newProject("MstProject");
        olderRelease(project.getPluginDataSet(), null, null);
        project.setOwner(ServerContext.get().getBean(UserDetailRepository.class).loadUserDetailByUsername("mvadmin", false));
        ProjectRepository projectRepository = ServerContext.get().getBean(ProjectRepository.class);
        projectRepository.insert(project);

        List<Message> msgs = migrationService.upgradeProjectPlugins(false);
        assertFalse(Message.hasAnyError(msgs));
        List<ProjectPlugin> plugins = plugins(projectRepository.loadProjectByName("MstProject").getPluginDataSet());
        assertEquals(4, plugins.size());
        for (ProjectPlugin plugin : plugins) {
            assertEquals(plugin.isActive() ? "1.0.0" : "0.9.0", plugin.getPluginVersion(), plugin.getPluginName());
        }
    }

    @Test
    void leavesCurrentDataAloneAndReportsAMissingServer() {
        LocalTargets.store("MstCurrent");
        assertTrue(migrationService.updateServer("MstCurrent", true).isEmpty());
        List<Message> msgs = migrationService.updateServer("MstMissing", true);
        assertTrue(Message.hasAnyError(msgs));
        assertEquals("Server [MstMissing] not found.", msgs.get(0).getDetail());
    }

    private final ResourceService resourceService = ServerContext.get().getBean(ResourceService.class);
    private final ProjectService projectService = ServerContext.get().getBean(ProjectService.class);

    @Test
    void upgradesAResourceOfAnOlderPluginReleaseAndTheReferencesOfItsProjects() throws Exception {
        Project project = LocalProjects.create("MstLibProject");
        Resource resource = new Resource();
        resource.setName("MstLib");
        resource.setResourceFormat(ResourceFormat.Library);
        resource.setResourceType(LocalLibraryFileHandler.PLUGIN_NAME);
        resource.setPath(resource.getPath() + File.separator + "MstLib.xml");
        ResourceHandlerFactory.getResourcePluginImpl(resource).getPluginData().setFieldValue("contentPath", PropertyCache.getHome());
        assertFalse(Message.hasAnyError(resourceService.createResource(resourceService.getResourceList(), resource, true, true)));
        // as the release 0.9.0 of the plugin, then named otherwise, kept it
        resource.setResourceType("Local Library File Resource (v0.9.0)");
        resource.addProjectScope("MstLibProject");
        projectService.getResourceList(project).addResource(resource);
        assertFalse(Message.hasAnyError(projectService.updateResourceFile(project)));
        ResourceList library = resourceService.getResourceList();
        library.replaceResource(resource);
        library.writeFile();

        // (the other tests' resources may name projects that are gone: errors of their own)
        String msgs = migrationService.upgradeResourcePlugins().toString();
        assertTrue(msgs.contains("Project reference [MstLibProject] has been upgraded."), msgs);
        assertEquals(LocalLibraryFileHandler.PLUGIN_NAME, resourceService.getResourceList().getResourceByName("MstLib").getResourceType());
        project = projectService.loadProjectByName("MstLibProject", true, true, true);
        assertEquals(LocalLibraryFileHandler.PLUGIN_NAME, projectService.getResourceList(project).getResourceByName("MstLib").getResourceType());
    }

    @Test
    void upgradesAllPluginDataAtOnce() {
        Server server = LocalTargets.newServer("MstAllServer");
        olderRelease(server.getPluginDataSet(), null, null);
        ServerContext.get().getBean(ServerRepository.class).insert(server);
        String msgs = migrationService.upgradeAllPlugins(true).toString();
        assertTrue(msgs.contains("Upgraded the server [MstAllServer]"), msgs);
        assertEquals("1.0.0", plugins(ServerContext.get().getBean(ServerRepository.class).findByName("MstAllServer").getPluginDataSet())
                .get(0).getPluginVersion());
    }

    @Test
    void savingAServerKeepsTheDataOfTheLatestReleaseOfEachPluginOnly() {
        ServerService serverService = ServerContext.get().getBean(ServerService.class);
        LocalTargets.store("MstClean");
        Server server = serverService.loadServerByDisplayname("MstClean", false, false);
        List<ProjectPlugin> both = plugins(server.getPluginDataSet());
        olderRelease(server.getPluginDataSet(), null, null);
        both.addAll(plugins(server.getPluginDataSet()));
        both.get(1).setActive(false);
        ProjectPlugins projectPlugins = new ProjectPlugins();
        projectPlugins.setProjectPlugins(both);
        server.getPluginDataSet().setPluginData(ObjectToXMLFileWriter.objectToXml(projectPlugins));
        assertFalse(Message.hasAnyError(serverService.updateServer(server)));
        List<ProjectPlugin> kept = plugins(serverService.loadServerByDisplayname("MstClean", false, false).getPluginDataSet());
        assertEquals(List.of("1.0.0"), kept.stream().map(ProjectPlugin::getPluginVersion).toList());
    }
}
