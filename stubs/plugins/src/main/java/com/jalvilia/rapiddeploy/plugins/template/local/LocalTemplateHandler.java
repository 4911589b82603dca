/*
 * STAND-IN for a real template plugin (see README.md, "Stand-ins (stubs/)").
 * A real template plugin gives a new project the orchestration (and files) of a product's deployment (an application
 * server, a database and the like); none can be had here. This one builds the orchestration from its fields: one task
 * per class of the task registry named there, in that order, whose parameters take the values given in the fields
 * (kept in the project's dictionary as @@NAME@@, which the parameters refer to) or else their defaults.
 */
package com.jalvilia.rapiddeploy.plugins.template.local;

import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Local template stand-in: the orchestration of a new project is made of the tasks named in its fields.
 */
public class LocalTemplateHandler extends AbstractTemplateHandler<LocalTemplateData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Template (v1.0.0)";

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.template;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    /**
     * @return the project's orchestration file with the tasks of the fields in place of its tasks
     */
    @Override
    public Map<File, InputStream> getConfigurationFiles() throws Exception {
        LocalTemplateData data = new LocalTemplateData();
        mapPluginDataToObject(LocalTemplateData.class, data);
        Properties values = new Properties();
        values.load(new StringReader(StringUtils.defaultString(data.getParameterValues())));

        File orchestrationFile = ProjectFilesHelper.getOrchestrationFile(getProject());
        BatchDefinition orchestration = orchestrationFile.isFile()
                ? BatchDefinition.newInstance(FileUtils.readFileToString(orchestrationFile, "UTF-8")) : new BatchDefinition();
        orchestration.getMvTasks().getTask().clear();
        for (String classname : StringUtils.split(StringUtils.defaultString(data.getTasks()), ", ")) {
            Task taskMeta = Tasks.getTaskRegistry().getTask().stream().filter(t -> t.getClassname().equals(classname)).findFirst()
                    .orElseThrow(() -> new RapidDeployException("The task class [" + classname + "] is not in the task registry."));
            MvTask task = new MvTask();
            task.setName(taskMeta.getDefaultName());
            task.setClazz(classname);
            task.setCategory(taskMeta.getCategory());
            for (Parameter parameter : taskMeta.getParameters().getParameter()) {
                String value = values.containsKey(parameter.getName())
                        ? populateDictionaryData(parameter.getName().toUpperCase(), values.getProperty(parameter.getName()), null)
                        : parameter.getDefaultValue();
                if (value != null) {
                    MvParam param = new MvParam();
                    param.setName(parameter.getName());
                    param.setValue(value);
                    task.getParameter().add(param);
                }
            }
            orchestration.getMvTasks().getTask().add(task);
        }
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        orchestration.generateXml(xml);
        Map<File, InputStream> files = new HashMap<>();
        files.put(orchestrationFile, new ByteArrayInputStream(xml.toByteArray()));
        return files;
    }
}
