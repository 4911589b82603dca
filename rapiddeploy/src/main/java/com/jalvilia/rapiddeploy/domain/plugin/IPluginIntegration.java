package com.jalvilia.rapiddeploy.domain.plugin;

/**
 * An integration plugin: links RapidDeploy with an outside tool.
 */
public interface IPluginIntegration extends IPluginFunction {
}
