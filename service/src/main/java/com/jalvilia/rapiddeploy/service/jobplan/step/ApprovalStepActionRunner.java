/*
 * Runs an approval step by asking the approval service for an approval and, when one is created,
 * blocking the pipeline thread until the job is resumed, cancelled or rejected. The job is saved
 * as REQUESTED_EXECUTING before waiting and as EXECUTING once it resumes.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandRejectionException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;

public class ApprovalStepActionRunner extends AbstractStepActionRunner {
    private static final long serialVersionUID = -7012693168992076496L;

    private final ApprovalStepAction approvalStepAction;

    public ApprovalStepActionRunner(final ApprovalStepAction approvalStepAction, final PipelineJobRequest jobRequest, final JobLogWriter jobLogWriter) {
        super(jobRequest, jobLogWriter);
        this.approvalStepAction = approvalStepAction;
    }

    @Override
    public void execute() throws CommandExecutionException, CommandTerminationException, CommandRejectionException {
        try {
            Approval approval = getApprovalService().requestApproval(approvalStepAction, getJobRequest());
            if (approval != null) {
                // changeStatus's boolean result is passed as the audit flag of saveJob.
                saveJob(getJobRequest().changeStatus(JobStatus.REQUESTED_EXECUTING));
                do {
                    // Polls every 2000 ms; cancellation and rejection are checked on each pass
                    // before the resume condition.
                    Thread.sleep(2000);
                    // Only in clustered mode is the status reloaded from the job service;
                    // otherwise the loop relies on the in-memory request's status being changed by
                    // another thread.
                    if (getGlobalConfig().isRapidDeployClustered()) {
                        getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequest().getId()));
                    }
                    if (getJobRequest().getStatus().isCancelled()) {
                        throw new CommandTerminationException("Current Job has been CANCELLED.");
                    } else if (getJobRequest().getStatus().isRejected()) {
                        throw new CommandRejectionException("Current Job has been REJECTED.");
                    }
                } while (!getJobRequest().getStatus().isResumming());
                saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
            }
        } catch (InterruptedException e) {
            throw new CommandTerminationException("Current Job was INTERRUPTED.");
        } catch (CommandTerminationException | CommandRejectionException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandExecutionException(e.getMessage(), e);
        }
    }

}
