package com.jalvilia.rapiddeploy.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.step.local.LocalWriteFileTask;
import com.jalvilia.rapiddeploy.plugins.template.local.LocalTemplateHandler;
import com.jalvilia.rapiddeploy.service.LocalProjects;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.cm.CmHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.service.plugin.template.TemplateHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.template.TemplateTester;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Projects created from a template: the local template stand-in builds the orchestration from the tasks of its fields.
 */
class ProjectTemplateTest {

    private final ProjectService projectService = ServerContext.get().getBean(ProjectService.class);

    /** The template as the new project page fills it in. */
    private static AbstractTemplateHandler<?> template(Project project, String tasks, String parameterValues) {
        AbstractTemplateHandler<?> template = TemplateHandlerFactory.getTemplateImpl(LocalTemplateHandler.PLUGIN_NAME);
        template.init(project, (Environment) null);
        template.getPluginData().setFieldValue("tasks", tasks);
        template.getPluginData().setFieldValue("parameterValues", parameterValues);
        return template;
    }

    @Test
    void createsAProjectWhoseOrchestrationTheTemplateBuilds() throws Exception {
        TemplateTester.testBean(LocalTemplateHandler.class);
        ServerContext.signInAsSuperUser();
        Project project = LocalProjects.newProject("PtLocal");
        List<Message> msgs = projectService.createProject(project, true,
                template(project, LocalWriteFileTask.class.getName(), "file=out/pt.txt\ntext=hello"));
        assertFalse(Message.hasAnyError(msgs));

        BatchDefinition orchestration = BatchDefinition.newInstance(
                FileUtils.readFileToString(ProjectFilesHelper.getOrchestrationFile(project), StandardCharsets.UTF_8));
        assertEquals(1, orchestration.getMvTasks().getTask().size());
        MvTask task = orchestration.getMvTasks().getTask().get(0);
        assertEquals("Write Local File", task.getName());
        assertEquals(LocalWriteFileTask.class.getName(), task.getClazz());
        Map<String, String> parameters = task.getParameter().stream().collect(Collectors.toMap(MvParam::getName, MvParam::getValue));
        assertEquals(Map.of("file", "@@FILE@@", "text", "@@TEXT@@", "append", "false"), parameters);
        assertEquals("out/pt.txt", ProjectFilesHelper.loadDictionaryQuietly(project).getEntry("@@FILE@@").getValue());
        assertEquals("N", orchestration.getMvParameters().getEnableEmail());
    }

    @Test
    void refusesATaskOutsideTheTaskRegistryAndLeavesNoProject() {
        ServerContext.signInAsSuperUser();
        Project project = LocalProjects.newProject("PtBad");
        assertThrows(RapidDeployException.class, () -> projectService.createProject(project, true, template(project, "com.example.NoTask", "")));
        assertFalse(projectService.findAllProjectNames().contains("PtBad"));
        assertFalse(new File(CmHandlerFactory.getCmType(project).getRoot()).exists());
    }
}
