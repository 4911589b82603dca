/*
 * Drives a pipeline job. request holds back a child pipeline while its parent pipeline is still
 * running. createCommand builds a PipelineRunner over this handler. finishJob starts or cancels
 * the batched child pipelines once this one ends. Progress is shown through a tree of monitors
 * built once: one per pipeline step, with children for orchestration and promotion jobs, followed
 * by any failure pipelines. Approvals and rejections go through the approval service and are
 * written to the job log.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.PipelineRunner;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.PipelineProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PipelineJobHandler extends JobHandler<PipelineJobRequest> {

    public static final String EXECUTING_PIPELINE_STEP = "Executing Pipeline Step #";
    private static final Log log = LogFactory.getLog(PipelineJobHandler.class);
    private static final long serialVersionUID = -4722953116933677227L;
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Filled by getUserDetail on first use.
     */
    private UserDetail userDetail;
    /**
     * Null until getProgressMonitors first runs; after that the same list is returned and never
     * rebuilt.
     */
    private List<ProgressMonitor> progressMonitors = null;

    public PipelineJobHandler(PipelineJobRequest jobRequest) {
        super(jobRequest);
    }
    
    @Override
    public void request() throws JobHandlerException {
        try {
            // A request date is filled in only when none was set.
            if (getJobRequest().getRequestDate() == null) {
                getJobRequest().setRequestDate(new Date());
            }
            // check if it belongs to another job
            if (getJobRequest().getParentJobId() != null) {
                // Failure pipelines are never held back. A non-failure child whose parent is a
                // pipeline job that has not finished is saved as BATCHED, and super.request is
                // skipped. It then waits for the parent's finishJob to pick it up.
                if (!getJobRequest().isFailure()) {
                    JobRequest parentJobRequest = getJobService().loadRequest(getJobRequest().getParentJobId());
                    if (parentJobRequest instanceof PipelineJobRequest) {
                        if (!parentJobRequest.getStatus().isFinished()) {
                            saveJob(getJobRequest().changeStatus(JobStatus.BATCHED));
                            return;
                        }
                    }
                }
            }
            super.request();
        } catch (Throwable e) {
            // Every error is rewrapped with an "Unexpected ERROR" prefix, including a
            // JobHandlerException from super.request.
            throw new JobHandlerException("Unexpected ERROR, " + e.getMessage(), e);
        }
    }

    @Override
    protected JobCommand createCommand() throws JobHandlerException {
        try {
            return new PipelineRunner(this);
        } catch (CommandInvocationException e) {
            // A construction failure with a message becomes the log file when none is set yet, and
            // the cause is unwrapped when there is one.
            if (e.getMessage() != null && StringUtils.isBlank(getJobRequest().getLogfile())) {
                getJobRequest().setLogfile(e.getMessage());
            }
            if (e.getCause() != null) {
                throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
            } else {
                throw new JobHandlerException(e.getMessage(), e);
            }
        } catch (RapidDeployBusinessException e) {
            throw new JobHandlerException(e.getMessage(), e);
        }
    }

    @Override
    protected String getLogFileName() throws JobHandlerException {
        if (StringUtils.isBlank(getJobRequest().getLogfile())) {
            JobCommand command = getCommand(false);
            // Without a command log file, the name comes from constructJobLogFilePath, which
            // includes a date part. Saving it keeps later calls from building a different name.
            if (command != null && command.logFile() != null) {
                getJobRequest().setLogfile(command.logFile().getAbsolutePath());
            } else {
                getJobRequest().setLogfile(constructJobLogFilePath(getGlobalConfig()));
            }
            saveJob(false);
        }
        return getJobRequest().getLogfile();
    }
    
    
    @Override
    public List<ProgressMonitor> getProgressMonitors() {
        if(progressMonitors==null){
            progressMonitors = new ArrayList<>();
            Pipeline pipeline = getPipeline();
            // Failure pipeline monitors are gathered apart and appended after every step monitor,
            // so the steps keep their order at the front of the list.
            List<ProgressMonitor> failurePipelineMonitors = new ArrayList<>();
            if (pipeline != null && CollectionUtils.isNotEmpty(pipeline.getSteps())) {
                for (PipelineStep step : pipeline.getSteps()) {
                    PipelineProgressMonitor stepMonitor = new PipelineProgressMonitor(step.toString(), "PIPELINE_STEP");
                    stepMonitor.setSkipped(step.isSkipped());

                    // Every job monitor in this step gets the same share; for example, four
                    // monitors get 25.0 each.
                    float childPercentage = getStepJobChildPercentage(step);

                    // A failure pipeline monitor is added only when both its name and its id are
                    // set.
                    if (StringUtils.isNotBlank(step.getFailurePipelineName()) && step.getFailurePipelineId() != null) {
                        failurePipelineMonitors.add(new PipelineProgressMonitor(step.getFailurePipelineId(), step.getFailurePipelineName(), "FAILURE_PIPELINE"));
                    }

                    // A step with no jobs still gets a monitor, just without children.
                    if (CollectionUtils.isNotEmpty(step.getAllJobs())) {
                        for (AbstractJob job : step.getFirstJobs()) {

                            // Each first job heads a chain that is walked through getNextJob until
                            // null. Each job in the chain adds its monitors under the step and may
                            // add a failure pipeline monitor.
                            for (; job != null; job = job.getNextJob()) {

                                for (ProgressMonitor jobMonitor : createJobProgressMonitors(job)) {
                                    stepMonitor.createChild(jobMonitor, childPercentage);
                                }

                                if (StringUtils.isNotBlank(job.getFailurePipelineName()) && job.getFailurePipelineId() != null) {
                                    failurePipelineMonitors.add(new PipelineProgressMonitor(job.getFailurePipelineId(), job.getFailurePipelineName(), "FAILURE_PIPELINE"));
                                }
                            }
                        }
                    }

                    progressMonitors.add(stepMonitor);
                }
            }
            progressMonitors.addAll(failurePipelineMonitors);
        }

        return progressMonitors;
    }
    
    /**
     * Makes one monitor per job id when there are ids, otherwise a single monitor without an id.
     * Only OrchestrationJob and PromotionJob produce monitors, each tagged with its type, so other
     * job types add none.
     */
    private List<ProgressMonitor> createJobProgressMonitors(AbstractJob job) {
        List<ProgressMonitor> jobMonitors = new ArrayList<>();
        
        if (CollectionUtils.isNotEmpty(job.getJobIds())) {
            for (Integer jobId : job.getJobIds()) {
                if (job instanceof OrchestrationJob) {
                    jobMonitors.add(new PipelineProgressMonitor(jobId, job.toString(), "ORCHESTRATION_JOB"));
                }

                if (job instanceof PromotionJob) {
                    jobMonitors.add(new PipelineProgressMonitor(jobId, job.toString(), "PROMOTION_JOB"));
                }
            }
        } else {
            if (job instanceof OrchestrationJob) {
                jobMonitors.add(new PipelineProgressMonitor(job.toString(), "ORCHESTRATION_JOB"));
            }

            if (job instanceof PromotionJob) {
                jobMonitors.add(new PipelineProgressMonitor(job.toString(), "PROMOTION_JOB"));
            }
        }
        
        return jobMonitors;
    }
    
    /**
     * Counts across getAllJobs: the number of job ids for a job that has them, otherwise one. For
     * example, one job with 3 ids and one with none give 4, so each child share is 100 / 4 = 25.0.
     */
    private float getStepJobChildPercentage(PipelineStep step) {
        int counter = 0;

        if (step != null && CollectionUtils.isNotEmpty(step.getAllJobs())) {
            for (AbstractJob abstractJob : step.getAllJobs()) {
                if (CollectionUtils.isNotEmpty(abstractJob.getJobIds())) {
                    counter += abstractJob.getJobIds().size();
                } else {
                    counter++;
                }
            }
        }

        // A null step or a step with no jobs falls back to 100.0 instead of dividing by zero.
        return (counter>0) ? (100.0F / counter):100.0F;
    }

    public Pipeline getPipeline() {
        // Returns null when the handler has no request; getFailurePipelines below follows the same
        // rule.
        if (getJobRequest() != null) {
            return getJobRequest().getPipeline();
        }

        return null;
    }

    public List<Pipeline> getFailurePipelines() {
        if (getJobRequest() != null) {
            return getJobRequest().getFailurePipelines();
        }

        return null;
    }

    public UserDetail getUserDetail() {
        // Loaded from the user service by the request's user name on the first call and kept in
        // the field. A null result is not kept, so the lookup runs again next time.
        if (userDetail == null) {
            userDetail = getUserService().loadUserDetailByUsername(getJobRequest().getUserName(), true);
        }

        return userDetail;
    }

    public static String constructJobLogFilePath(GlobalConfig globalConfig) {
        // Builds <MV home><separator>logs/RapidDeploy_PipelineJob_<date>.log and then turns
        // backslashes into forward slashes. For example, a home of C:\mv gives
        // C:/mv/logs/RapidDeploy_PipelineJob_<date>.log.
        StringBuffer buffer = new StringBuffer(OsUtils.getMvHome() + OsUtils.getFileSep() + "logs");
        buffer.append("/RapidDeploy_PipelineJob_");
        buffer.append(globalConfig.createDateForLogName()).append(".log");
        return FilenameUtils.separatorsToUnix(buffer.toString());
    }
    
    @Override
    protected void finishJob(JobStatus status, String userName) {
        // super.finishJob runs first, and the checks below read the request status after it
        // returns.
        super.finishJob(status, userName);

        try {
            // Children are found by this job's id. Only batched pipeline children that are neither
            // failure nor rollback pipelines are acted on.
            Collection<JobRequest> nextJobRequests = getJobService().retrieveJobsByParent(getJobRequestId());

            if (CollectionUtils.isNotEmpty(nextJobRequests)) {

                for (JobRequest nextJobRequest : nextJobRequests) {

                    if (nextJobRequest instanceof PipelineJobRequest && nextJobRequest.getStatus().isBatched()) {

                        PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) nextJobRequest;

                        if (!pipelineJobRequest.isFailure() && !pipelineJobRequest.isRollback()) {
                            // set job vars of parent to next job request
                            pipelineJobRequest.setJobVariables(getJobRequest().getJobVariables());

                            JobHandler<?> nextJobHandler = getJobHandlerFactory().create(pipelineJobRequest);

                            // A cancelled or rejected job, or one that finished with an error
                            // without continue-on-failure, cancels the child.
                            if (getJobRequest().getStatus().isCancelled()
                                    || getJobRequest().getStatus().isRejected()
                                    || (getJobRequest().getStatus().isFinishedWithError() && !getJobRequest().isContinueOnFailure())) {
                                nextJobHandler.cancel(userName);
                            }

                            // A completed job, or one that finished with an error with
                            // continue-on-failure, starts the child. Any other status leaves the
                            // child batched.
                            if (getJobRequest().getStatus().isCompleted()
                                    || (getJobRequest().getStatus().isFinishedWithError() && getJobRequest().isContinueOnFailure())) {

                                try {
                                    nextJobHandler.requestOrScheduleOrStart();
                                } catch (Throwable e) {
                                    // A start failure is reported on the child's own handler, and
                                    // the loop goes on with the remaining children.
                                    nextJobHandler.handleUnexpectedError(e);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Errors here are only logged, so they never propagate out of finishJob.
            log.error(e.getMessage(), e);
        }
    }
    

    @Override
    public boolean approve(String userName, String reason) throws JobHandlerException {
        try {
            Approval approval = getApprovalService().approve(userName, getJobRequest(), reason);
            
            StringBuilder msg = new StringBuilder();
            
            msg.append("--------------------------------------------").append(LINE_SEPARATOR);
            msg.append("APPROVE REQUEST").append(LINE_SEPARATOR);
            msg.append("--------------------------------------------").append(LINE_SEPARATOR);

            msg.append(approval.toDetails());

            msg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

            // The approval details are written to the job log before any status change.
            logMsg(msg.toString());
            
            //force to resume job
            if(!approval.isWaitingForApproval()){
                getJobRequest().setAuthDate(new Date());
                getJobRequest().setAuthUserName(userName);
                saveJob(getJobRequest().changeStatus(JobStatus.RESUMING));
            }
            
            // Always returns false, whether or not the job was set to resume.
            return false;
    
        } catch (ApprovalException e) {
            throw new JobHandlerException(e.getMessage(), e);
        }
    }

    @Override
    public void reject(String userName, String reason) throws JobHandlerException {
        try{
            Approval approval = getApprovalService().reject(userName, getJobRequest(), reason);
            StringBuilder msg = new StringBuilder();
            
            msg.append("--------------------------------------------").append(LINE_SEPARATOR);
            msg.append("REJECT REQUEST").append(LINE_SEPARATOR);
            msg.append("--------------------------------------------").append(LINE_SEPARATOR);

            msg.append(approval.toDetails());

            msg.append(LINE_SEPARATOR).append(LINE_SEPARATOR);

            logMsg(msg.toString());
            
            // The rejection details are logged before super.reject runs.
            super.reject(userName, reason);
        } catch (ApprovalException e) {
            throw new JobHandlerException(e.getMessage(), e);
        }
    }
    
    @Override
    protected void cancelRequestedApproval(String userName) throws JobHandlerException {
        try{
            // A failure to delete the approval request is only logged; the finally block makes
            // sure super.cancelRequestedApproval still runs.
            getApprovalService().deleteApprovalRequest(getJobRequest());
        }catch (ApprovalException e) {
            log.error(e.getMessage(), e);
        } finally {
            super.cancelRequestedApproval(userName);
        }
    }

}
