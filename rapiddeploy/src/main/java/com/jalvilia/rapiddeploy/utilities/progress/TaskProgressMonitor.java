package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * Progress of one orchestration task of a deployment, named after the task and its class.
 */
public class TaskProgressMonitor extends ProgressMonitor {

    private final String name;
    private final String clazz;

    /**
     * name and clazz are only stored for display; the value starts at 0 like any ProgressMonitor.
     */
    public TaskProgressMonitor(String name, String clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public String getClazz() {
        return clazz;
    }
}
