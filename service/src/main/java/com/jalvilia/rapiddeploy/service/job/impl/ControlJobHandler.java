/*
 * Runs a job by reflection: a subclass names a method, and that public method with no parameters
 * is called on the job's command object. prepareCommand checks that the method exists and logs the
 * request details, and prepareExecution looks the method up again and invokes it. Any other
 * failure is wrapped in a JobHandlerException. getLogFileName fills in and saves the request's log
 * file the first time it is needed.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ControlJobHandler<T extends JobRequest> extends JobHandler<T> {

    private static final long serialVersionUID = 3300131596779878530L;
    private static final Log log = LogFactory.getLog(ControlJobHandler.class);

    public ControlJobHandler(T jobRequest) {
        super(jobRequest);
    }

    @Override
    protected void prepareCommand() throws JobHandlerException {
        try {
            // Resolving the method here makes a missing or inaccessible method fail during
            // preparation, before execution starts.
            Method method = getMethodCommand();
            
            if(method==null){
                throw new JobHandlerException("Control Command Method is EMPTY!!.");
            }
            
            if (log.isDebugEnabled()) {
                log.debug("Description: " + getJobRequest().getDescription());
                log.debug("UserName: " + getJobRequest().getUserName());
                log.debug("Control Classname: " + getCommand().getClass().getName());
                log.debug("Control Method: " + method.getName());
            }
        } catch (JobHandlerException e) {
            // Rethrown unchanged so its message does not get the generic "Unexpected ERROR" prefix
            // added below.
            throw e;
        } catch (Throwable e) {
            throw new JobHandlerException("Unexpected ERROR, " + e.getMessage(), e);
        }
    }

    @Override
    protected void prepareExecution() throws JobHandlerException {
        try {
            Method method = getMethodCommand();
            // The method is looked up again rather than cached and is invoked with no arguments;
            // an exception thrown inside it arrives wrapped by reflection and becomes the cause of
            // the JobHandlerException.
            method.invoke(getCommand());

        } catch (JobHandlerException e) {
            throw e;
        } catch (Throwable e) {
            throw new JobHandlerException(e.getMessage(), e);
        }
    }

    private Method getMethodCommand() throws JobHandlerException {
        try {

            // getMethod only finds public methods, inherited ones included, and here only one that
            // takes no parameters.
            return getCommand().getClass().getMethod(getMethodCommandName());

        } catch (JobHandlerException e) {
            throw e;
        } catch (SecurityException e) {
            throw new JobHandlerException(e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            throw new JobHandlerException(e.getMessage(), e);
        }
    }

    protected abstract String getMethodCommandName();

    @Override
    protected String getLogFileName() throws JobHandlerException {
        if (StringUtils.isBlank(getJobRequest().getLogfile())) {
            // getCommand(false) may return null; a command without its own log file leaves the
            // request's log file blank. With no command, a name is built from the configured event
            // log location, this class's simple name, the server display name and the environment
            // name.
            JobCommand command = getCommand(false);
            if (command != null) {
                if (command.logFile() != null) {
                    getJobRequest().setLogfile(command.logFile().getAbsolutePath());
                }
            } else {
                getJobRequest().setLogfile(FileServices.createLogFileName(PropertyCache.getProperty("event.log.location"), getClass().getSimpleName() + "_" + JobRequest.getServerDisplayName(getJobRequest()) + "_" + JobRequest.getEnvironmentName(getJobRequest())));
            }
            // Saved whichever branch ran, so a name set here stays on the request and later calls
            // skip this block.
            saveJob(false);
        }
        return getJobRequest().getLogfile();
    }
}
