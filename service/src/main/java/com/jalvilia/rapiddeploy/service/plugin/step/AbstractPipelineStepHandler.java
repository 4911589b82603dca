/*
 * Base class for pipeline step plugins. It reports the pipeline-step plugin type, a fixed plugin
 * version and a default diagram style class. Each project, environment, server and resource init
 * overload declared here throws a RuntimeException, so a step handler is never bound to any of
 * these contexts.
 */
package com.jalvilia.rapiddeploy.service.plugin.step;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import jakarta.inject.Named;

@Named(value = "abstractPipelineStepHandler")
public abstract class AbstractPipelineStepHandler<T> extends AbstractPluginHandler<T>
        implements IPluginPipelineStep {

    private static final long serialVersionUID = -1382474235144569526L;

    /**
     * Default CSS class for a step node in the pipeline diagram, returned by getStyleClass.
     */
    public static final String CSS_UI_DIAGRAM_DEFAULT_STEP = "ui-diagram-pipeline-step";

    @Override
    public PluginType getPluginType() {
        return PluginType.pipelineStep;
    }

    @Override
    public void init(Project project) {
        throw new RuntimeException("Cannot specify an project for pipeline step plugins");
    }

    /**
     * Like the other overloads, this fails at once, so a caller that passes deploy context to a
     * step plugin gets an error instead of a silently ignored argument.
     */
    public void init(Project project, Environment environment) {
        throw new RuntimeException(
                "Cannot specify a project and an environment for pipeline step plugins");
    }

    public void init(Environment environment) {
        throw new RuntimeException("Cannot specify an environment for pipeline step plugins");
    }

    @Override
    public void init(Server server) {
        throw new RuntimeException("Cannot specify a server for pipeline step plugins");
    }

    @Override
    public void init(Resource resource) {
        throw new RuntimeException("Cannot specify a resource for pipeline step plugins");
    }

    @Override
    public String getPluginVersion() {
        // Every subclass reports this version unless it overrides the method. getPluginName in the
        // task step subclass appends it, giving for example " (v5.2.0)".
        return "5.2.0";
    };

    /**
     * Subclasses can override this to give a step a different look in the diagram. Otherwise every
     * step shares the default class.
     */
    public String getStyleClass() {
        return CSS_UI_DIAGRAM_DEFAULT_STEP;
    }

}
