/*
 * Plugin job kind stored under PLUGIN. The host, plugin name, plugin version and operation type
 * are fixed at construction; the operation type is stored by enum name, up to 32 characters.
 * JobRequest's static helpers use the host as both server and host name and the operation as the
 * environment name. They also report the plugin name as the application and the plugin version as
 * the version.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.control.OperationType;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

/**
 * Installs (uploads) or fetches (downloads) a plugin on a host.
 */
@Entity
@DiscriminatorValue("PLUGIN")
public class PluginJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    private String hostName;
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private OperationType operationType;
    private String pluginName;
    private String pluginVersion;

    /**
     * For JPA loading only.
     */
    protected PluginJobRequest() {
    }

    public PluginJobRequest(String hostName, String userName, OperationType operationType, String pluginName, String pluginVersion) {
        super(userName);
        this.hostName = hostName;
        this.operationType = operationType;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
    }

    @Override
    public String getJobType() {
        return "Plugin";
    }

    @Override
    public String getDescription() {
        // A null field prints as "null" inside the brackets.
        return "Plugin [" + pluginName + "] version [" + pluginVersion + "] " + operationType + " on host [" + hostName + "]";
    }

    public String getHostName() {
        return hostName;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }
}
