/*
 * Converts a task-based pipeline step between its stored form, a TaskStepAction holding an MvTask
 * with named parameters, and the PluginData form shown in an editing panel. It uses task registry
 * metadata found by the class name that each subclass supplies. convertStepActionToPluginData
 * builds one DynamicField per visible metadata parameter and takes values from the stored step
 * where it has them. convertPluginDataToStepAction goes the other way and appends defaults for
 * required parameters the form lacked. validateAction checks for required parameters, and
 * getShortInfo prints a summary that omits sensitive names.
 */
package com.jalvilia.rapiddeploy.service.plugin.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.Task;
import com.jalvilia.rapiddeploy.domain.task.Tasks;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTaskPipelineStep
        extends AbstractPipelineStepHandler<TaskStepAction> {

    private static final Log log = LogFactory.getLog(AbstractTaskPipelineStep.class);

    private static final long serialVersionUID = 2140331168266774069L;

    /**
     * MessageFormat pattern for the plugin title. The {0} is replaced by the task's default name,
     * for example "Task Step [Copy]".
     */
    private static final String PLUGIN_NAME = "Task Step [{0}]";

    /**
     * Fields are built from the registry metadata, not from the stored step. When stepAction is
     * not a TaskStepAction, taskParams stays null and the fields get no value at all, not even the
     * parameter default.
     */
    public PluginData convertStepActionToPluginData(AbstractStepAction stepAction) {
        PluginData pluginData = new PluginData();
        MvTask taskParams = null;
        if (stepAction instanceof TaskStepAction) {
            taskParams = ((TaskStepAction) stepAction).getTask();
        }

        // getTaskMetaData throws RapidDeployException when no registry entry matches, so that
        // failure reaches the caller instead of producing empty data.
        Task taskMeta = getTaskMetaData();
        if (taskMeta != null) {
            // Keeps the simple class name, so "a.b.CopyTask" becomes "CopyTask". A name without
            // dots is kept whole, because lastIndexOf gives -1 and -1 + 1 is 0.
            pluginData.setName(taskMeta.getClassname().substring(taskMeta.getClassname().lastIndexOf(".") + 1));
            pluginData.setDisplayName(taskMeta.getDefaultName());
            pluginData.setVersion(getPluginVersion());
            pluginData.setPanelTitle(getPluginTitle());
            pluginData.setFields(new ArrayList<>());
            if (taskMeta.getParameters() != null
                    && CollectionUtils.isNotEmpty(taskMeta.getParameters().getParameter())) {
                for (Parameter parameter : taskMeta.getParameters().getParameter()) {
                    // Hidden parameters, by default skipOnFailure and outputParameter, get no
                    // field.
                    if (!skipParameter(parameter)) {
                        DynamicField field = new DynamicField();
                        field.setHeaderTitle("Step Settings");
                        field.setLabel(StringUtils.attributeToText(parameter.getName()));
                        field.setFieldKey(parameter.getName());
                        field.setToolTipText(parameter.getToolTipText());
                        field.setHelpText(parameter.getToolTipText());
                        // check if the stepAction (taskParams) has a value set for this parameter, if it does, set it as the field value, otherwise set the default value from the task metadata
                        if (taskParams != null) {
                            try {
                                // If no stored parameter has this name, or the matching
                                // parameter's value is null, the Optional is empty and get()
                                // throws NoSuchElementException, which falls back to the default.
                                // If several stored parameters share the name, the first one wins.
                                field.setFieldValue(taskParams.getParameter().stream().filter(param -> param.getName().equals(parameter.getName())).findFirst().map(param -> param.getValue()).get());
                            } catch (NoSuchElementException e) {
                                // Parameter with the specified name not found, set to default value
                                field.setFieldValue(parameter.getDefaultValue());
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                field.setFieldValue(parameter.getDefaultValue());
                            }

                        }
                        // The first matching rule decides the field type, in this order: Boolean
                        // type, List type, a type containing "TextArea", a sensitive name, then
                        // plain text. So a Boolean parameter named "password" still becomes a
                        // checkbox and not a secret field.
                        if (parameter.getType().equals(Boolean.class.getName())) {
                            field.setType(DynamicField.Type.CHECKONE);
                        } else if (parameter.getType().equals(List.class.getName())) {
                            field.setStyle("width: 90%;");
                            field.setType(DynamicField.Type.SELECTONE);
                            // For List parameters, the metadata's allowed values become the
                            // dropdown choices.
                            field.setListOfChoices(parameter.getAllowedValues());
                        } else if (parameter.getType().contains("TextArea")) {
                            field.setStyle("width: 95%;");
                            field.setType(DynamicField.Type.TEXTAREA);
                        } else if (isSensitiveParameterName(parameter.getName())) {
                            field.setStyle("width: 95%;");
                            field.setType(DynamicField.Type.SECRET);
                        } else {
                            field.setType(DynamicField.Type.TEXT);
                            field.setStyle("width: 95%;");
                        }
                        pluginData.getFields().add(field);
                    }
                }
            }
        }
        return pluginData;
    }

    /**
     * Case-insensitive substring test, so "dbPassword" and "clientSecretKey" both match, and a
     * null name never matches. The result decides the SECRET field type and which values
     * getShortInfo leaves out.
     */
    private boolean isSensitiveParameterName(String name) {
        if (name == null) {
            return false;
        }
        String lowerName = name.toLowerCase();
        return lowerName.contains("password") || lowerName.contains("secret");
    }

    /**
     * A parameter is skipped only when the hidden list is non-empty and contains its exact name.
     */
    private boolean skipParameter(Parameter parameter) {
        if (CollectionUtils.isNotEmpty(getHiddenParameterNames())) {
            return getHiddenParameterNames().contains(parameter.getName());
        }
        return false;
    }

    /**
     * Subclasses can override this to hide other parameters, or return an empty collection to show
     * all of them.
     */
    protected Collection<String> getHiddenParameterNames() {
        return Arrays.asList("skipOnFailure", "outputParameter");
    }

    /**
     * Each form field becomes a parameter in form order, including keys unknown to the metadata
     * and null values. Afterwards, each non-optional metadata parameter missing from the form is
     * appended with its default, and optional ones are left out. Without metadata, the lookup
     * throws before anything is built.
     */
    public AbstractStepAction convertPluginDataToStepAction(PluginData pluginData) {
        TaskStepAction taskStepAction = new TaskStepAction();
        Task taskMeta = getTaskMetaData();
        MvTask taskParams = new MvTask();
        taskParams.setCategory(taskMeta.getCategory());
        taskParams.setClazz(taskMeta.getClassname());
        taskParams.setName(taskMeta.getDefaultName());
        // Keys the form supplied; used below so that a required parameter is never added twice.
        Collection<String> fieldNames = new HashSet<>();
        if (pluginData != null && CollectionUtils.isNotEmpty(pluginData.getFields())) {
            for (DynamicField field : pluginData.getFields()) {
                fieldNames.add(field.getFieldKey());
                MvParam param = new MvParam();
                param.setName(field.getFieldKey());
                param.setValue(field.getFieldValue());
                taskParams.getParameter().add(param);
            }
        }
        if (taskMeta.getParameters() != null
                && CollectionUtils.isNotEmpty(taskMeta.getParameters().getParameter())) {
            for (Parameter parameter : taskMeta.getParameters().getParameter()) {
                // BooleanUtils.toBoolean reads a null flag as false, so a parameter with no
                // optional flag counts as required.
                if (!BooleanUtils.toBoolean(parameter.getOptional())
                        && !fieldNames.contains(parameter.getName())) {
                    MvParam param = new MvParam();
                    param.setName(parameter.getName());
                    param.setValue(parameter.getDefaultValue());
                    taskParams.getParameter().add(param);
                }
            }
        }
        taskStepAction.setTask(taskParams);
        return taskStepAction;
    }

    /**
     * The first line is the plugin title, followed by one "label: value" line per stored parameter
     * in stored order, with sensitive names skipped. A null value prints as "null". Input that is
     * not a TaskStepAction yields the title line only.
     */
    public String getShortInfo(AbstractStepAction stepAction) {
        StringBuilder sb = new StringBuilder();
        sb.append(getPluginTitle()).append("\n");
        if (stepAction instanceof TaskStepAction) {
            TaskStepAction taskStepAction = (TaskStepAction) stepAction;
            if (taskStepAction.getTask() != null
                    && CollectionUtils.isNotEmpty(taskStepAction.getTask().getParameter())) {
                taskStepAction.getTask().getParameter().stream().filter(param -> !isSensitiveParameterName(param.getName())).forEach(param -> {
                    sb.append(StringUtils.attributeToText(param.getName())).append(": ").append(param.getValue()).append("\n");
                });
            }
        }

        return sb.toString();
    }

    /**
     * This method determines whether the xml <b>stepAction</b> is of this step type.
     */
    @Override
    public boolean isPluginType(AbstractStepAction stepAction) {
        if (stepAction instanceof TaskStepAction) {
            TaskStepAction action = (TaskStepAction) stepAction;
            // Matches only when the stored task class equals getTaskClassName exactly. A
            // TaskStepAction without a task is never of this type.
            return action.getTask() != null && action.getTask().getClazz().equals(getTaskClassName());
        }
        return false;
    }

    /**
     * Returns an empty list when the step is valid; otherwise each problem becomes one ERROR
     * message titled with the plugin title. Only the presence of a required parameter's name is
     * checked, so a name with an empty or null value passes. Any exception from class loading or
     * the metadata lookup becomes a single message carrying its text, and messages added before it
     * are kept.
     */
    @Override
    public List<Message> validateAction(AbstractStepAction stepAction) {
        List<Message> msgs = new ArrayList<>();
        if (stepAction instanceof TaskStepAction) {
            TaskStepAction action = (TaskStepAction) stepAction;
            if (action.getTask() != null) {
                // check if the task class is valid
                try {
                    // Loading the task class first means a class that cannot be loaded stops
                    // validation before any parameter is checked.
                    ReflectionUtils.getClassWithName(this.getTaskMetaData().getClassname());
                    if (this.getTaskMetaData().getParameters() != null
                            && CollectionUtils.isNotEmpty(this.getTaskMetaData().getParameters()
                            .getParameter())) {
                        this.getTaskMetaData().getParameters().getParameter().stream()
                                .filter(parameter -> !BooleanUtils.toBoolean(parameter.getOptional())).forEach(parameter -> {
                                    if (CollectionUtils.isEmpty(action.getTask().getParameter())
                                            || action.getTask().getParameter().stream().filter(param -> param.getName().equals(parameter.getName())).count() == 0) {
                                        msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Task parameter [" + StringUtils.attributeToText(parameter.getName()) + "] is required!."));
                                    }
                                });
                    }
                } catch (Exception ex) {
                    msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, " + ex.getMessage()));
                }

            } else {
                msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Task parameter is EMPTY!."));
            }
        } else {
            msgs.add(new Message(Severity.ERROR, getPluginTitle(), "ERROR, Invalid step action object: [" + stepAction + "]."));
        }
        return msgs;
    }

    @Override
    public String getPluginName() {
        // For example "Task Step [Copy] (v5.2.0)".
        return this.getPluginTitle()
                + " (v" + this.getPluginVersion() + ")";
    }

    //
    // PRIVATE METHODS
    //
    private String getPluginTitle() {
        try {
            return MessageFormat.format(PLUGIN_NAME, this.getTaskMetaData().getDefaultName());
        } catch (Exception e) {
            log.warn(e.getMessage());
            if (this.getTaskClassName() != null) {
                return MessageFormat.format(PLUGIN_NAME, this.getTaskClassName().substring(this.getTaskClassName().lastIndexOf(".") + 1));
            } else {
                return "Invalid Task Plugin";
            }
        }
    }

    /**
     * Scans the registry for the first task whose class name equals getTaskClassName. No match
     * throws RapidDeployException naming the class, and other failures are wrapped with their
     * message. Nothing is cached, so each call repeats the search.
     */
    private Task getTaskMetaData() {
        try {
            return Tasks.getTaskRegistry().getTask().stream()
                    .filter(t -> t.getClassname().equals(this.getTaskClassName()))
                    .findFirst().get();
        } catch (NoSuchElementException e) {
            throw new RapidDeployException(
                    "No task metadata for class [" + this.getTaskClassName() + "]");
        } catch (Exception e) {
            throw new RapidDeployException(e.getMessage(), e);
        }
    }

    /**
     * Fully qualified class name of the wrapped task. It keys the registry lookup, the
     * isPluginType match and the fallback title.
     */
    protected abstract String getTaskClassName();

}
