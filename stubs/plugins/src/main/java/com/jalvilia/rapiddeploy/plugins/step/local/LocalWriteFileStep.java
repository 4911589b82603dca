/*
 * STAND-IN for a real pipeline step plugin (see README.md, "Stand-ins (stubs/)").
 * A real pipeline step plugin gives job plans a step that runs a task of its product (a cloud call, a test suite and
 * the like); none can be had here. This one gives a step that runs its task LocalWriteFileTask inside the server, on
 * this machine: it writes (or appends) a text to a local file. The step's fields are the task's parameters as the
 * task registry describes them (META-INF/rapiddeploy/tasks.xml), so the plugin has no ui-plugin.xml of its own.
 */
package com.jalvilia.rapiddeploy.plugins.step.local;

import com.jalvilia.rapiddeploy.service.plugin.step.AbstractTaskPipelineStep;

/**
 * Local write file step stand-in: a pipeline step that writes a file of this machine.
 */
public class LocalWriteFileStep extends AbstractTaskPipelineStep {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getTaskClassName() {
        return LocalWriteFileTask.class.getName();
    }
}
