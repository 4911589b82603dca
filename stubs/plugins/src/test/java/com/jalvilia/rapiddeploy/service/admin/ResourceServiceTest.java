package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.plugins.resource.local.LocalLibraryFileHandler;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;

/**
 * The resource library. A resource is kept by the resource plugin of its type: here the local library file stand-in,
 * whose content is a file or folder of this machine; a resource of another type (a separate product) is refused.
 * Projects reference resources, and their packages carry the content of the library files.
 */
class ResourceServiceTest {

    private final ResourceService resourceService = ServerContext.get().getBean(ResourceService.class);
    private final ProjectService projectService = ServerContext.get().getBean(ProjectService.class);
    private final DeploymentPackageService packageService = ServerContext.get().getBean(DeploymentPackageService.class);

    /** A local library file resource as the library page fills it: its plugin's field, its file in the home folder. */
    private static Resource libraryFile(String name, File content) {
        Resource resource = resource(name);
        resource.setResourceType(LocalLibraryFileHandler.PLUGIN_NAME);
        resource.setPath(resource.getPath() + File.separator + name + ".xml");
        ResourceHandlerFactory.getResourcePluginImpl(resource).getPluginData().setFieldValue("contentPath", content.getAbsolutePath());
        return resource;
    }

    private static File content(String name) throws IOException {
        File folder = new File(PropertyCache.getHome(), "rs-content/" + name);
        FileUtils.writeStringToFile(new File(folder, "lib/app.properties"), "name=" + name, StandardCharsets.UTF_8);
        return folder;
    }

    private static File contentOf(Resource resource) {
        return ResourceHandlerFactory.getResourcePluginImpl(resource).getResourceManager().getFile();
    }

    @Test
    void createsSavesAndDeletesALibraryFileResource() throws Exception {
        ServerContext.signInAsSuperUser();
        File content = content("RsLib");
        List<Message> msgs = resourceService.createResource(resourceService.getResourceList(), libraryFile("RsLib", content), true, true);
        assertFalse(Message.hasAnyError(msgs));

        ResourceList library = resourceService.getResourceList();
        Resource stored = library.getResourceByName("RsLib");
        assertTrue(new File(stored.getPath()).isFile());
        assertEquals(content.getAbsoluteFile(), contentOf(stored));

        File other = new File(content, "lib/app.properties");
        ResourceHandlerFactory.getResourcePluginImpl(stored).getPluginData().setFieldValue("contentPath", other.getAbsolutePath());
        msgs = resourceService.saveResource(library, stored, true);
        assertFalse(Message.hasAnyError(msgs));
        library = resourceService.getResourceList();
        assertEquals(other.getAbsoluteFile(), contentOf(library.getResourceByName("RsLib")));

        msgs = resourceService.deleteResource(library, library.getResourceByName("RsLib"));
        assertFalse(Message.hasAnyError(msgs));
        assertNull(resourceService.getResourceList().getResourceByName("RsLib"));
        assertFalse(new File(stored.getPath()).exists());
        assertTrue(other.isFile());
    }

    @Test
    void aProjectReferencesALibraryFileAndItsPackagesCarryIt() throws Exception {
        Project project = LocalProjects.create("RsPkg");
        File content = content("RsPkgLib");
        assertFalse(Message.hasAnyError(resourceService.createResource(resourceService.getResourceList(), libraryFile("RsPkgLib", content), true, true)));

        Resource reference = resourceService.getResourceList().getResourceByName("RsPkgLib");
        reference.addProjectScope("RsPkg");
        projectService.getResourceList(project).addResource(reference);
        List<Message> msgs = projectService.updateResourceFile(project);
        assertFalse(Message.hasAnyError(msgs));
        ResourceList library = resourceService.getResourceList();
        assertEquals(List.of("RsPkg"), resourceService.validateProjectReferences(library.getResourceByName("RsPkgLib"), true));
        assertTrue(Message.hasAnyError(resourceService.deleteResource(library, library.getResourceByName("RsPkgLib"))));

        assertEquals(JobStatus.COMPLETED, buildPackage("RsPkg-1.0"));
        File built = new File(packageService.fetchLatestDeploymentPackage("RsPkg", null, null).getPackageFile());
        try (ZipFile zip = new ZipFile(built)) {
            assertNotNull(zip.getEntry("resources/RsPkgLib/RsPkgLib/lib/app.properties"));
            assertNotNull(zip.getEntry("orchestration.xml"));
        }
        FileUtils.deleteDirectory(content);
        assertEquals(JobStatus.UNEXECUTABLE, buildPackage("RsPkg-1.1"));
    }

    private JobStatus buildPackage(String name) throws InterruptedException {
        List<Message> msgs = packageService.createDeploymentPackage("RsPkg", new DeploymentPackage(name, ArchiveType.zip, false));
        Matcher jobId = Pattern.compile("Job Id \\[(\\d+)\\]").matcher(msgs.get(msgs.size() - 1).getDetail());
        assertTrue(jobId.find());
        return LocalTargets.waitForEnd(Integer.valueOf(jobId.group(1))).getStatus();
    }

    private static Resource resource(String name) {
        Resource resource = new Resource();
        resource.setName(name);
        resource.setDescription("resource " + name);
        resource.setResourceType("Local File Library");
        resource.setResourceFormat(ResourceFormat.Library);
        return resource;
    }

    @Test
    void refusesAnInvalidNameAndAResourceWhosePluginIsNotInstalled() throws Exception {
        ServerContext.signInAsSuperUser();
        ResourceList library = resourceService.getResourceList();
        assertThrows(ValidationException.class, () -> resourceService.createResource(library, resource("Rs.Bad"), true, true));
        Resource noFile = resource("RsNoFile");
        noFile.setResourceType(LocalLibraryFileHandler.PLUGIN_NAME);
        new File(noFile.getPath()).mkdirs();
        assertThrows(ValidationException.class, () -> resourceService.createResource(library, noFile, true, true));
        List<Message> msgs = resourceService.createResource(library, resource("RsNoPlugin"), true, true);
        assertTrue(Message.hasAnyError(msgs));
        assertTrue(msgs.get(0).getDetail().contains("not found"));
        assertNull(resourceService.getResourceList().getResourceByName("RsNoPlugin"));
    }

    @Test
    void keepsValidProjectReferencesAndDeletesOnlyAnUnreferencedResource() {
        LocalProjects.create("RsProject");
        ResourceList library = resourceService.getResourceList();
        Resource used = resource("RsUsed");
        used.addProjectScope("RsProject");
        used.addProjectScope("RsGone");
        library.addResource(used);
        library.addResource(resource("RsFree"));
        library.writeFile();

        assertEquals(List.of("RsProject"), resourceService.validateProjectReferences(used, false));
        assertEquals(List.of("RsProject"), used.getProjectReferencesAsString());

        library = resourceService.getResourceList();
        assertTrue(Message.hasAnyError(resourceService.deleteResource(library, library.getResourceByName("RsUsed"))));
        List<Message> msgs = resourceService.deleteResource(library, library.getResourceByName("RsFree"));
        assertFalse(Message.hasAnyError(msgs));
        assertNull(resourceService.getResourceList().getResourceByName("RsFree"));
        assertNotNull(resourceService.getResourceList().getResourceByName("RsUsed"));
    }

    /** The resource as a backup keeps it (its XML read back), under the given type. */
    private static XmlResource backup(Resource resource, String type) {
        return XMLFileToObjectReader.xmlToObject(XmlResource.class, ObjectToXMLFileWriter.objectToXml(new XmlResource(resource,
                ResourceHandlerFactory.getResourcePluginImpl(resource))).replace(">" + resource.getResourceType() + "<", ">" + type + "<"));
    }

    private Resource create(String name) throws Exception {
        ServerContext.signInAsSuperUser();
        assertFalse(Message.hasAnyError(resourceService.createResource(resourceService.getResourceList(), libraryFile(name, content(name)), true, true)));
        return resourceService.getResourceList().getResourceByName(name);
    }

    @Test
    void restoresABackedUpLibraryFileOverItsChangesAndOneOfAnOlderPluginReleaseAsNew() throws Exception {
        Resource saved = create("RsSaved");
        File content = contentOf(saved);
        XmlResource current = backup(saved, LocalLibraryFileHandler.PLUGIN_NAME);
        XmlResource older = backup(saved, "Local Library File Resource (v0.9.0)");
        ResourceHandlerFactory.getResourcePluginImpl(saved).getPluginData().setFieldValue("contentPath", PropertyCache.getHome());
        assertFalse(Message.hasAnyError(resourceService.saveResource(resourceService.getResourceList(), saved, true)));
        List<Message> msgs = new ArrayList<>();
        resourceService.restoreResource(current, new MessageListLog("Restore", msgs));
        assertEquals(content, contentOf(resourceService.getResourceList().getResourceByName("RsSaved")));

        assertFalse(Message.hasAnyError(resourceService.deleteResource(resourceService.getResourceList(), saved)));
        resourceService.restoreResource(older, new MessageListLog("Restore", msgs));
        assertFalse(Message.hasAnyError(msgs), msgs.toString());
        Resource restored = resourceService.getResourceList().getResourceByName("RsSaved");
        assertEquals(LocalLibraryFileHandler.PLUGIN_NAME, restored.getResourceType());
        assertEquals(content, contentOf(restored));
    }

    @Test
    void savingAResourceDropsTheReferencesOfServersThatAreGone() throws Exception {
        LocalTargets.store("RsServer");
        Resource scoped = create("RsScoped");
        scoped.addServerScope("RsServer");
        scoped.addServerScope("RsServerGone");
        List<Message> msgs = resourceService.saveResource(resourceService.getResourceList(), scoped, false);
        assertTrue(msgs.toString().contains("Invalid Server references [RsServerGone] were removed."), msgs.toString());
        ResourceList library = resourceService.getResourceList();
        assertEquals(List.of("RsServer"), library.getResourceByName("RsScoped").getServerReferencesAsString());
        assertTrue(resourceService.deleteResource(library, library.getResourceByName("RsScoped")).get(0).getDetail().contains("Servers [RsServer]"));
    }

    /**
     * Promoted transport data is kept as the active data of its plugin; a resource for it needs a file resource plugin:
     * the default resource plugin here keeps data dictionaries, so the promotion is refused.
     */
    @Test
    void promotesAServersTransportDataIntoAPluginDataSetButNotIntoANewResource() {
        ServerContext.signInAsSuperUser();
        Server server = LocalTargets.store("RsPromoted");
        LocalTransportHandler transport = (LocalTransportHandler) ServerContext.get().getBean(ServerService.class)
                .loadServerByDisplayname("RsPromoted", true, false).getTransportHandler();
        ProjectPlugins dataSet = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, server.getPluginDataSet().getPluginData());
        dataSet.getProjectPlugins().get(0).setPluginName("Local Transport (v0.9.0)");
        resourceService.updatePluginData(dataSet, transport);
        assertEquals(List.of(false, true), dataSet.getProjectPlugins().stream().map(ProjectPlugin::isActive).toList());
        assertEquals(LocalTransportHandler.PLUGIN_NAME, dataSet.getProjectPlugins().get(1).getPluginName());
        List<Message> exported = resourceService.exportToResource("RsPromotedData", ResourceFormat.Transport, transport);
        assertTrue(exported.get(exported.size() - 1).getDetail().contains("Invalid Resource Manager"), exported.toString());
    }
}
