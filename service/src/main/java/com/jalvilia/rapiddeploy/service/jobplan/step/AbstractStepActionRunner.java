/*
 * Base for the runners that perform one pipeline step action, holding the pipeline job request and
 * the log writer the subclasses share. Subclasses implement execute and signal skip, timeout,
 * rejection, termination or failure through the declared exceptions. Services are looked up by
 * bean name from the application context on each call instead of being kept in fields, so the
 * serializable state is only the request and the log writer.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandRejectionException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.Serializable;
import java.util.List;

public abstract class AbstractStepActionRunner implements Serializable {
    private static final long serialVersionUID = -6230801133404683543L;

    private final PipelineJobRequest jobRequest;
    private final JobLogWriter jobLogWriter;

    public AbstractStepActionRunner(final PipelineJobRequest jobRequest, final JobLogWriter jobLogWriter) {
        this.jobRequest = jobRequest;
        this.jobLogWriter = jobLogWriter;
    }

    protected PipelineJobRequest getJobRequest() {
        return jobRequest;
    }

    public JobLogWriter getJobLogWriter() {
        return jobLogWriter;
    }

    /**
     * Runs the step action; each declared exception type tells the caller a different outcome, so
     * implementations must not fold them into one another.
     */
    public abstract void execute() throws CommandExecutionException, CommandTimeoutException, CommandSkipException, CommandInvocationException, CommandTerminationException, CommandRejectionException;

    /**
     * Persists the job through a handler created for the current request; it does nothing when
     * there is no request or the factory yields no handler.
     */
    protected void saveJob(boolean audit) {
        if (getJobRequest() != null) {
            JobHandler<?> jobHandler = getJobHandlerFactory().create(getJobRequest());
            if (jobHandler != null)
                jobHandler.saveJob(audit);
        }
    }

    /**
     * Returns whether the message list holds at least one error-level message, as decided by
     * Message.hasAnyError.
     */
    protected boolean hasAnyErrorMessage(List<Message> msgs) {
        return Message.hasAnyError(msgs);
    }

    protected JobHandlerFactory getJobHandlerFactory() {
        return AppContext.get().getBean("jobHandlerFactory", JobHandlerFactory.class);
    }

    protected JobService getJobService() {
        return AppContext.get().getBean("jobService", JobService.class);
    }

    protected ServerRepository getServerRepository() {
        return AppContext.get().getBean("serverRepository", ServerRepository.class);
    }

    protected EmailService getEmailService() {
        return AppContext.get().getBean("emailService", EmailService.class);
    }

    protected JobPlanService getJobPlanService() {
        return AppContext.get().getBean("jobPlanService", JobPlanService.class);
    }

    protected UserService getUserService() {
        return AppContext.get().getBean("userService", UserService.class);
    }

    protected GroupService getGroupService() {
        return AppContext.get().getBean("groupService", GroupService.class);
    }

    protected ApprovalService getApprovalService() {
        return AppContext.get().getBean("approvalService", ApprovalService.class);
    }

    protected GlobalConfig getGlobalConfig() {
        return AppContext.get().getBean("globalConfig", GlobalConfig.class);
    }
}
