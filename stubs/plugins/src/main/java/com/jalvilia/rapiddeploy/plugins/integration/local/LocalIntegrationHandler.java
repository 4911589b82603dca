/*
 * STAND-IN for a real integration plugin (see README.md, "Stand-ins (stubs/)").
 * A real integration plugin links RapidDeploy with an outside tool (an issue tracker, a CI server, a service desk)
 * at the address its settings hold; no such plugin or tool can be had here. The service layer asks an integration
 * for nothing but to load with its settings, which are kept in a plugin data set through the IntegrationService:
 * this one does just that, and reaches no tool.
 */
package com.jalvilia.rapiddeploy.plugins.integration.local;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;

/**
 * Local integration stand-in: its settings, saved and loaded through the IntegrationService. It reaches no tool, so it
 * maps them to no data object.
 */
public class LocalIntegrationHandler extends AbstractIntegrationHandler<Object> {

    private static final long serialVersionUID = 1L;

    /** as the names of plugins do, the name carries the version: the saved data is found by the name without it */
    public static final String PLUGIN_NAME = "Local Integration (v1.0.0)";

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.integration;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    /** Loads the settings saved through the IntegrationService, else the defaults of the ui-plugin.xml. */
    @Override
    public void init() {
        init(Object.class);
        PluginData saved = getIntegrationService().loadPluginData(getPluginName(), getPluginVersion());
        if (saved != null) {
            setPluginData(saved);
        }
    }
}
