/*
 * Runs a plugin control job. The caller sets the user and the plugin registry, and createCommand
 * wraps this handler in a PluginControlCommand. The inherited reflective execution then calls the
 * public method with no parameters on that command that is named after the request's operation
 * type.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.service.control.PluginControlCommand;
import com.jalvilia.rapiddeploy.service.job.JobCommand;

import org.apache.commons.lang3.StringUtils;

public class PluginJobHandler extends ControlJobHandler<PluginJobRequest> {

    private static final long serialVersionUID = -7177045795601820728L;
    /**
     * Both must be set before createCommand, which rejects a null user first and then a null
     * registry.
     */
    private UserDetail user;
    private PluginRegistry pluginRegistry;

    public PluginJobHandler(PluginJobRequest jobRequest) {
        super(jobRequest);
    }

    /**
     * @return the user
     */
    public UserDetail getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(UserDetail user) {
        this.user = user;
    }

    /**
     * @return the pluginRegistry
     */
    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    /**
     * @param pluginRegistry the pluginRegistry to set
     */
    public void setPluginRegistry(PluginRegistry pluginRegistry) {
        this.pluginRegistry = pluginRegistry;
    }

    @Override
    protected JobCommand createCommand() throws JobHandlerException {
        try {
            if (user == null) {
                throw new JobHandlerException("User is EMPTY!");
            }
            if (pluginRegistry == null) {
                throw new JobHandlerException("Plugin Registry is EMPTY!");
            }
            return new PluginControlCommand(this);
        } catch (CommandInvocationException e) {
            // A construction failure with a message becomes the log file when none is set, and the
            // cause is unwrapped when there is one.
            if (e.getMessage() != null && StringUtils.isBlank(getJobRequest().getLogfile())) {
                getJobRequest().setLogfile(e.getMessage());
            }
            if (e.getCause() != null) {
                throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
            } else {
                throw new JobHandlerException(e.getMessage(), e);
            }
        }
    }

    @Override
    protected String getMethodCommandName() {
        // Uses the enum constant's name as it stands. A constant named X needs a public method X()
        // with no parameters on PluginControlCommand; otherwise preparation fails with
        // NoSuchMethodException wrapped in a JobHandlerException.
        return getJobRequest().getOperationType().name();
    }
}
