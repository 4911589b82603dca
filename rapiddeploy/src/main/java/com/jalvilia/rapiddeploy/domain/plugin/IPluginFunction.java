package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;

import java.io.Serializable;

/**
 * A loaded plugin: its identity, its dynamic data and how it is initialised.
 */
public interface IPluginFunction extends Serializable, Cloneable {

    String getPluginName();

    PluginType getPluginType();

    String getPluginVersion();

    PluginData getPluginData();

    boolean isDefaultSelected();

    /**
     * There is one init per context the plugin can be set up for: none, a project, a server or a
     * resource.
     */
    void init();

    void init(Project project);

    void init(Server server);

    void init(Resource resource);
}
