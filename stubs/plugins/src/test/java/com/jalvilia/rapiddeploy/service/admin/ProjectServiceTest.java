package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;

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
        msgs.forEach(System.out::println);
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
        msgs.forEach(System.out::println);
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
        msgs.forEach(System.out::println);
        assertFalse(Message.hasAnyError(msgs));
        assertFalse(root.exists());
        assertFalse(packages.exists());
        assertThrows(EmptyResultDataAccessException.class, () -> projectService.loadProjectByName("PsExport", false, false, false));

        msgs = projectService.importProject(zip);
        msgs.forEach(System.out::println);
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
}
