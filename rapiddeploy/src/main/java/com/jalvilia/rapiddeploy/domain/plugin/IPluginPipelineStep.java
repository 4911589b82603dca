package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;

import java.util.List;

/**
 * A pipeline step plugin: a kind of step of a job plan.
 */
public interface IPluginPipelineStep {

    /**
     * Tells whether the step action belongs to this plugin. Problems come back as messages from
     * validateAction.
     */
    boolean isPluginType(AbstractStepAction stepAction);

    List<Message> validateAction(AbstractStepAction stepAction);
}
