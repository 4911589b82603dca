/*
 * Step action that wraps one task object, which is serialized with the step; toString adds the
 * task's class name, or null when no task is set.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;

/**
 * Runs a task class (with its parameters) inside the server.
 */
public class TaskStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    private MvTask task;

    public MvTask getTask() {
        return task;
    }

    public void setTask(MvTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return super.toString() + " [" + (task != null ? task.getClazz() : null) + "]";
    }
}
