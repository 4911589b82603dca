package com.jalvilia.rapiddeploy.domain.plugin;

/**
 * A cloud provider plugin: provides the machines of a target server.
 */
public interface IPluginCloudProvider {
}
