package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginProjectMigration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.migration.local.LocalProjectMigrationHandler;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class ProjectMigrationTest {

    private static final String TARGET = "PmtSrv.web.shop";

    private final ProjectService projectService = ServerContext.get().getBean(ProjectService.class);

    /** A project exported in the older layout: orchestration, <target>.dict, .env and .props files, no project.xml. */
    private static File olderExport(Map<String, String> files) throws Exception {
        File zip = File.createTempFile("PmtExport", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Imports the export as the import page does: the migration plugin chosen, then the project's plugins. */
    private List<Message> importWithMigration(File zip, String name) throws Exception {
        IPluginProjectMigration migration = (IPluginProjectMigration) ServerContext.get().getBean(IPluginService.class)
                .getPluginByNameAndTypeAndVersion(LocalProjectMigrationHandler.PLUGIN_NAME, PluginType.projectMigration, null);
        Project project;
        try (InputStream in = new FileInputStream(zip)) {
            project = projectService.extractExportedProject(in, name, migration);
        }
        Project withPlugins = LocalProjects.newProject(name);
        project.setSelectedScmPluginName(withPlugins.getSelectedScmPluginName());
        project.setSelectedArtifactPluginName(withPlugins.getSelectedArtifactPluginName());
        project.setPluginDataSet(withPlugins.getPluginDataSet());
        try (InputStream in = new FileInputStream(zip)) {
            return projectService.importProject(project, in);
        }
    }

    @Test
    void importsAProjectExportedInTheOlderLayout() throws Exception {
        ServerContext.signInAsSuperUser();
        File zip = olderExport(Map.of("orchestration.xml", "<batchDefinition><parameters><enableEmail>N</enableEmail></parameters>"
                + "<tasks><task name=\"Write\" class=\"com.example.WriteFileTask\"><parameter name=\"file\">@@OUTPUT@@"
                + "</parameter><parameter name=\"propertyFileSuffix\">.props</parameter></task>"
                + "<task name=\"Gone\" class=\"com.example.RetiredTask\"/></tasks><failureBranches/></batchDefinition>",
                TARGET + ".dict", "@@OUTPUT@@=/tmp/pmt.txt\nOUTPUT=ignored\n",
                TARGET + ".env", "HOME_DIR=/opt/shop\n",
                TARGET + ".props", "port=8080\n"));
        List<Message> msgs = importWithMigration(zip, "PmtProject");
        assertFalse(Message.hasAnyError(msgs));

        Project project = projectService.loadProjectByName("PmtProject", true, true, true);
        File root = new File(CmHandlerFactory.getCmType(project).getRoot());
        assertTrue(new File(root, "orchestration.xml.old").isFile());
        List<MvTask> tasks = projectService.readOrchestrationFile(new File(root, "orchestration.xml")).getBatchDefinition()
                .getMvTasks().getTask();
        assertEquals(1, tasks.size());
        Map<String, String> parameters = tasks.get(0).getParameter().stream().collect(Collectors.toMap(MvParam::getName, MvParam::getValue));
        assertEquals(Map.of("file", "@@OUTPUT@@", "text", "done", "propertyFilePath", "@@PROPERTY_FILE_PATH@@"), parameters);

        DataDictionary dictionary = DataDictionary.load(root.getAbsolutePath());
        assertTrue(dictionary.hasTarget(TARGET));
        assertEquals("/tmp/pmt.txt", dictionary.getEntry("@@OUTPUT@@").getValue(TARGET));
        assertEquals("/opt/shop", dictionary.getEntry("@@VAR_HOME_DIR@@").getValue(TARGET));
        assertEquals("8080", dictionary.getEntry("@@PROP_port@@").getValue(TARGET));
        assertEquals("${ARCHIVE_ROOT}/" + TARGET + ".props", dictionary.getEntry("@@PROPERTY_FILE_PATH@@").getValue(TARGET));
    }

    @Test
    void refusesAnExportWithoutOrchestrationOrWithoutAMigrationPlugin() throws Exception {
        ServerContext.signInAsSuperUser();
        File zip = olderExport(Map.of("PmtNone.web.app.dict", "@@A@@=1\n"));
        List<Message> msgs = importWithMigration(zip, "PmtNone");
        assertTrue(msgs.stream().anyMatch(m -> Message.hasAnyError(List.of(m)) && m.toString().contains("holds no orchestration file")));
        assertFalse(projectService.findAllProjectNames().contains("PmtNone"));
        try (InputStream in = new FileInputStream(zip)) {
            RapidDeployException e = assertThrows(RapidDeployException.class, () -> projectService.extractExportedProject(in));
            assertTrue(e.getMessage().contains("Project metadata file not FOUND"), e.getMessage());
        }
    }
}
