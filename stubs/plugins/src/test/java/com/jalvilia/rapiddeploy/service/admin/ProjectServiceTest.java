package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.ViewFilter;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.fixture.FixtureProjects;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;

class ProjectServiceTest {

    private final ProjectService projectService = ServerContext.get().getBean(ProjectService.class);

    private static File root(Project project) {
        return new File(CmHandlerFactory.getCmType(project).getRoot());
    }

    @Test
    void createsAProjectWithItsFilesAndPackageFolders() {
        Project project = LocalProjects.create("PsCreate");
        for (String file : new String[] { "orchestration.xml", "log4j.properties", "data-dictionary.xml",
                "packages-info.xml", "classpath.xml", "resource.xml" }) {
            assertTrue(new File(root(project), file).isFile(), file);
        }
        assertTrue(new File(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project).getLocalRepositoryRoot()).isDirectory());
        assertTrue(projectService.findAllProjectNames().contains("PsCreate"));
    }

    @Test
    void updatesAProjectAndItsLogLevelThenDisablesIt() {
        Project project = LocalProjects.create("PsUpdate");
        project.setDescription("changed");
        List<Message> msgs = projectService.updateProject(project, false, "DEBUG");
        assertFalse(Message.hasAnyError(msgs));
        Project stored = projectService.loadProjectByName("PsUpdate", false, true, false);
        assertEquals("changed", stored.getDescription());
        assertEquals("DEBUG", projectService.readProjectLogLevel(stored));

        assertFalse(Message.hasAnyError(projectService.enableDisableProject("PsUpdate")));
        assertFalse(projectService.loadProjectByName("PsUpdate", false, false, false).isEnabled());
    }

    @Test
    void savesTheOrchestrationInTheProjectFiles() {
        Project project = LocalProjects.create("PsOrchestration");
        MvTask task = new MvTask();
        task.setName("Echo");
        task.setClazz("com.example.EchoTask");
        task.setCategory("Shell");
        project.getOrchestration().getBatchDefinition().getMvTasks().getTask().add(task);
        projectService.saveOrchestrationFile(project);
        MvTask saved = projectService.readOrchestrationFile(new File(root(project), "orchestration.xml"))
                .getBatchDefinition().getMvTasks().getTask().get(0);
        assertEquals("com.example.EchoTask", saved.getClazz());
    }

    @Test
    void copiesAProjectWithItsFilesAndProjectGroups() throws Exception {
        Project source = LocalProjects.create("PsCopySrc");
        FileUtils.writeStringToFile(new File(root(source), "scripts/run.sh"), "echo run", StandardCharsets.UTF_8);
        ServerContext.get().getBean(SecurityService.class).createProjectGroup("PsCopyGroup", List.of("PsCopySrc"), List.of());

        Project copy = LocalProjects.newProject("PsCopyDst");
        copy.setLogDirectory(source.getLogDirectory());
        copy.setOrchestration(source.getOrchestration());
        List<Message> msgs = projectService.copyProject(copy, true, source);
        assertFalse(Message.hasAnyError(msgs));
        Project stored = projectService.loadProjectByName("PsCopyDst", true, true, true);
        assertEquals("echo run", Files.readString(new File(root(stored), "scripts/run.sh").toPath()));
        assertTrue(ServerContext.get().getBean(SecurityService.class).loadProjGroup("PsCopyGroup", false).getProjects().contains("PsCopyDst"));
    }

    @Test
    void exportsDeletesAndImportsAProjectWithItsFiles() throws Exception {
        Project project = LocalProjects.create("PsExport");
        File root = root(project);
        File packages = new File(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project).getLocalRepositoryRoot());
        Files.writeString(new File(root, "app.properties").toPath(), "port=@@PORT@@");
        File zip = File.createTempFile("PsExport", ".zip");
        try (InputStream exported = projectService.exportProject("PsExport")) {
            Files.copy(exported, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        List<Message> msgs = projectService.deleteProject("PsExport");
        assertFalse(Message.hasAnyError(msgs));
        assertFalse(root.exists());
        assertFalse(packages.exists());
        assertThrows(EmptyResultDataAccessException.class, () -> projectService.loadProjectByName("PsExport", false, false, false));

        msgs = projectService.importProject(zip);
        assertFalse(Message.hasAnyError(msgs));
        Project imported = projectService.loadProjectByName("PsExport", true, true, true);
        assertEquals("port=@@PORT@@", Files.readString(new File(root(imported), "app.properties").toPath()));
        assertEquals("project PsExport", imported.getDescription());
    }

    @Test
    void addsAndRemovesAProjectFromProjectGroups() {
        LocalProjects.create("PsGroups");
        SecurityService securityService = ServerContext.get().getBean(SecurityService.class);
        securityService.createProjectGroup("PsGroupA", List.of(), List.of());
        assertTrue(projectService.addProjectToProjectGroup("PsGroups", "PsGroupA").isEmpty());
        assertTrue(securityService.loadProjGroup("PsGroupA", false).getProjects().contains("PsGroups"));
        assertEquals(List.of("PsGroups"), projectService.findProjectsByProjectGroup(securityService.loadProjGroup("PsGroupA", false))
                .stream().map(Project::getName).toList());

        assertTrue(projectService.updateProjectGroups("PsGroups", List.of()).isEmpty());
        assertFalse(securityService.loadProjGroup("PsGroupA", false).getProjects().contains("PsGroups"));
    }

    @Test
    void refusesADuplicateAProjectWithoutPluginsAndAUserWithoutRights() {
        LocalProjects.create("PsDup");
        List<Message> msgs = projectService.createProject(LocalProjects.newProject("PsDup"), true);
        assertTrue(Message.hasAnyError(msgs));

        Project noPlugins = new Project();
        noPlugins.setName("PsNoPlugins");
        msgs = projectService.createProject(noPlugins, true);
        assertTrue(msgs.stream().anyMatch(m -> m.getDetail() != null && m.getDetail().contains("SCM plugin is not defined")));
        assertThrows(EmptyResultDataAccessException.class, () -> projectService.loadProjectByName("PsNoPlugins", false, false, false));

        ServerContext.get().getBean(UserService.class).createUser(new UserDetail("psnorights", null, true, SourceType.RD,
                new HashSet<>(), "No", "Rights", "no rights", "psnorights@localhost", "secret"));
        ServerContext.signIn("psnorights", "secret");
        try {
            assertThrows(UnauthorizedUserException.class, () -> projectService.createProject(LocalProjects.newProject("PsNoRights"), true));
        } finally {
            ServerContext.signInAsSuperUser();
        }
    }

    private List<String> targets(String projectName) {
        return projectService.listProjectEnvironments(projectName).stream().map(Message::getDetail).sorted().toList();
    }

    private static List<EnvironmentProperty> port(String value) {
        return List.of(new EnvironmentProperty("@@PORT@@", value));
    }

    private static void ok(List<Message> msgs) {
        assertFalse(Message.hasAnyError(msgs), String.valueOf(msgs));
    }

    @Test
    void createsClonesListsAndDeletesTheTargetsOfAProject() throws Exception {
        Project project = LocalProjects.create("PsTargets");
        ok(projectService.createProjectEnvironment("PsTargets", "PsT-srv", "web", "app", port("8080")));
        assertNotNull(projectService.loadDeploymentComponent("PsTargets", "PsT-srv", "web", "app"));
        assertTrue(projectService.createProjectEnvironment("PsTargets", "PsT-srv", "web", "app", port("1")).get(0).getDetail().contains("already exists"));

        ok(projectService.cloneProjectEnvironment("PsTargets", "PsT-srv", "web", "app", "PsTargets", "PsT-srv", "batch", "app", port("9090")));
        assertEquals(List.of("PsT-srv.batch.app", "PsT-srv.web.app"), targets("PsTargets"));
        assertEquals("9090", ProjectFilesHelper.loadDictionaryQuietly(project).getEntry("@@PORT@@").getValue("PsT-srv.batch.app"));

        ok(projectService.deleteProjectEnvironment("PsTargets", "PsT-srv", "web", "app"));
        assertEquals(List.of("PsT-srv.batch.app"), targets("PsTargets"));
        assertNull(projectService.loadDeploymentComponent("PsTargets", "PsT-srv", "web", "app"));
    }

    @Test
    void importsTheTargetsOfItsDictionaryAndShowsThemInTheProjectsTree() throws Exception {
        FixtureProjects.store("PsImport", "PsImp-srv.web.app", "hi", new File(PropertyCache.getHome(), "PsImport.txt"), "1.0");
        ServerContext.signInAsSuperUser();
        ok(projectService.importEnvironmentConfiguration("PsImport"));
        assertNotNull(projectService.loadDeploymentComponent("PsImport", "PsImp-srv", "web", "app"));

        ViewNode tree = projectService.buildProjectsTreeView("Projects", List.of(new DeploymentJobRequest("PsImport", "PsImp-srv", "PsImp-srv",
                "web", "DEFAULT", "app", "PsImport-1.0", "mvadmin", null, null, null, false)), new ViewFilter());
        ViewNode version = tree.getChild("PsImport").getChild("PsImp-srv").getChild("PsImp-srv").getChild("web").getChild("app").getChild("PsImport-1.0");
        assertTrue(version.getDescription().contains("Deployed by mvadmin"), version.getDescription());
    }

    @Test
    void updatesTheClasspathAndReloadsTheOrchestrationFromTheProjectFiles() throws Exception {
        Project project = LocalProjects.create("PsFiles");
        project.getClasspath().getClasspathEntries().add(new ClasspathEntry(new File(root(project), "gone.jar").getAbsolutePath()));
        assertTrue(projectService.updateClasspathFile(project).get(0).getDetail().contains("gone.jar"));
        assertEquals(project.getClasspath().getClasspathEntries(),
                projectService.readClasspathFile(new File(root(project), "classpath.xml")).getClasspathEntries());
        assertTrue(project.getClasspath().getClasspathEntries().stream().noneMatch(entry -> entry.getPath().endsWith("gone.jar")));

        FileUtils.writeStringToFile(new File(root(project), "orchestration.xml"),
                "<batchDefinition><tasks><task name=\"Echo\" class=\"com.example.EchoTask\"/></tasks></batchDefinition>", StandardCharsets.UTF_8);
        projectService.reloadOrchestrationFile(project);
        assertEquals("com.example.EchoTask", project.getOrchestration().getBatchDefinition().getMvTasks().getTask().get(0).getClazz());
    }

    @Test
    void backsUpAProjectWithTheServersOfItsTargets() throws Exception {
        LocalProjects.create("PsBackup");
        ok(projectService.createProjectEnvironment("PsBackup", "PsBkp-srv", "web", "app", port("8080")));
        Project project = projectService.loadProjectByName("PsBackup", true, true, true);
        assertEquals("web", projectService.getProjectBundle(project, null).getServers().get(0).getEnvironments().get(0).getName());

        File backup = File.createTempFile("PsBackup", ".zip");
        projectService.backupProject(project, backup);
        try (ZipFile zip = new ZipFile(backup)) {
            String bundle = new String(zip.getInputStream(zip.getEntry("project.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(projectService.getProjectBundleAsXML(project, null), bundle);
            assertTrue(new String(zip.getInputStream(zip.getEntry("data-dictionary.xml")).readAllBytes(), StandardCharsets.UTF_8).contains("8080"));
        }
    }

    @Test
    void runsScmOperationsButCantUpdateOrCommitALocalCopyWithoutScm() throws Exception {
        Project project = LocalProjects.create("PsScm");
        projectService.startCmOperation("PsScm");
        projectService.completeCmOperation("PsScm");
        for (List<Message> msgs : List.of(projectService.updateFromScm(project), projectService.commitToScm(project), projectService.resynchronise(project))) {
            assertEquals(Severity.WARNING, msgs.get(0).getSeverity(), msgs.get(0).getDetail());
        }
    }
}
