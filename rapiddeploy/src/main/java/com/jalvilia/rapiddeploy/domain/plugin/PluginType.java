/*
 * Plugin kinds; the lower-case constant names are what name() and valueOf use.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

public enum PluginType {
    artifact, cloudProvider, integration, pipelineStep, projectMigration, report, resource, scm, template, transport
}
