package com.jalvilia.rapiddeploy.plugins.template.local;

import java.io.Serializable;

/**
 * The fields of the local template stand-in plugin (its ui-plugin.xml).
 */
public class LocalTemplateData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the classes of the task registry whose tasks the orchestration runs, in order (commas between them) */
    private String tasks;

    /** name=value lines: the values of the tasks' parameters, kept in the project's dictionary */
    private String parameterValues;

    public String getTasks() {
        return tasks;
    }

    public String getParameterValues() {
        return parameterValues;
    }
}
