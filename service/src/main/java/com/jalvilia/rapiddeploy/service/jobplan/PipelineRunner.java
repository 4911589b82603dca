/*
 * Runs a pipeline job on its own thread and reports its progress. The constructor opens the job
 * log and writes a header. begin() starts a thread that enters run(), which first resolves the
 * package version of every job. It then walks the steps in order: it may run a step action,
 * schedules the step's first jobs, and polls every job of the step every 2 seconds until all have
 * left the wait list. Errors or rejections collected in a step fail the pipeline. Progress goes to
 * a shared ProgressMonitor, steps already started in an earlier run are skipped by counting log
 * lines, and subscribers, including the runner itself, are told how execution finished.
 */
package com.jalvilia.rapiddeploy.service.jobplan;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.log.JobFileLog;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandRejectionException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.step.AbstractStepActionRunner;
import com.jalvilia.rapiddeploy.service.jobplan.step.StepActionRunnerFactory;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PipelineRunner implements Runnable, JobCommand, SubjectDeploymentLifeCycle {
    /**
     * Read once, when the class loads; nothing else in this class reads it.
     */
    public final static String LOG4J_FILE = PropertyCache.getProperty("deployment.log4j.filename");

    private static final Log log = LogFactory.getLog(PipelineRunner.class);
    private final GlobalConfig globalConfig;
    private JobLogWriter jobLogWriter;
    private Thread executionThread;
    private final UserDetail userDetail;
    private final PipelineJobRequest jobRequest;
    /**
     * The runner adds itself here in the constructor. broadcastExecutionFinishedEvent calls every
     * entry in insertion order.
     */
    private final List<SubjectDeploymentLifeCycle> subscribers = new ArrayList<SubjectDeploymentLifeCycle>();
    /**
     * Shared by the run thread and cancel(). run() reports 2 + 8 at start and splits the remaining
     * 90 across steps, for 100 in total. run() treats a ProgressLockedException as a cancellation
     * by the user.
     */
    private final ProgressMonitor progressMonitor = new ProgressMonitor();

    /**
     * Creates a pipeline runner.
     */
    public PipelineRunner(PipelineJobHandler job) throws CommandInvocationException,
            CommandExecutionException {
        // Declared outside the try so every catch block can name the path. It is still null if the
        // failure comes before the path is chosen.
        String pipelineLogFileAsString = null;

        try {
            if (log.isDebugEnabled()) {
                log.debug("Deployment is being promoted.");
            }

            this.globalConfig = job.getGlobalConfig();
            this.jobRequest = job.getJobRequest();
            this.userDetail = job.getUserDetail();
            // Self-subscription meets the publisher contract; the runner's own executionFinished
            // does nothing.
            this.addSubscriber(this);

            // Initialize deployment log file and write a header.
            pipelineLogFileAsString = StringUtils.isNotBlank(job.getJobRequest().getLogfile()) ? job.getJobRequest().getLogfile()
                    : PipelineJobHandler.constructJobLogFilePath(this.globalConfig);
            jobLogWriter = new JobLogWriter(pipelineLogFileAsString);

            StringBuffer buffer = new StringBuffer();
            buffer.append("Initiating RapidDeploy Pipeline Job at: ").append(Calendar.getInstance().getTime());
            buffer.append("\n\n").append("------------------------------------").append("\n");
            buffer.append("User:          ").append(this.jobRequest.getUserName()).append("\n");
            buffer.append("Total Steps:   ").append(this.jobRequest.getStepsCount()).append("\n");
            buffer.append("Total Jobs:    ").append(this.jobRequest.getJobsCount()).append("\n");
            buffer.append("------------------------------------").append("\n");

            // The file is touched before the header is written to it.
            this.jobLogWriter.touchFileToWriteTo();
            this.jobLogWriter.logContent(buffer.toString());

        } catch (FileNotFoundException e) {
            log.error("Could not find log file: " + pipelineLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(pipelineLogFileAsString, e);
        } catch (IOException e) {
            log.error("Could not create log file: " + pipelineLogFileAsString);
            log.error(e.getMessage(), e);
            throw new CommandInvocationException(pipelineLogFileAsString, e);
        } catch (Throwable e) {
            throw new CommandInvocationException(pipelineLogFileAsString, e);
        }
    }

    /**
     * Subscribes the given subscriber to the publisher. If the subscriber has already been added, this is a no-op.
     *
     * @param subscriber will be notified when any publisher events occur. Can not be null.
     */
    @Override
    public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
        // A null subscriber is ignored. Duplicates are detected with List.contains, so equals()
        // decides what counts as the same subscriber.
        if (subscriber == null) {
            return;
        }

        if (!this.subscribers.contains(subscriber)) {
            this.subscribers.add(subscriber);
        }
    }

    /**
     * Removes the given subscriber from the publisher's list. Does nothing if the subscriber isn't in the list.
     *
     * @param subscriber will this subscriber from the list.
     */
    @Override
    public void removeSubscriber(SubjectDeploymentLifeCycle subscriber) {
        if (subscriber == null) {
            return;
        }

        if (this.subscribers.contains(subscriber)) {
            this.subscribers.remove(subscriber);
        }
    }

    /**
     * Cancels current execution.
     */
    @Override
    public void cancel() {
        log.debug("Stopping thread");
        // The monitor is locked before the thread is interrupted, so progress updates made after
        // this point take run() into its cancellation handling.
        progressMonitor.lock();

        // Null when begin() was never called; then only the monitor lock takes effect.
        if (this.executionThread != null) {
            log.debug("Waiting for thread to stop.");

            // The interrupt usually surfaces at Thread.sleep in run()'s polling loop, where the
            // remaining step jobs are cancelled.
            this.executionThread.interrupt();

            try {
                // Allow up to 6 seconds to end.
                this.executionThread.join(6 * 1000);
            } catch (InterruptedException e) {
                log.warn(e.getMessage());
            }
        }

        log.debug("Stopped thread");
    }

    /**
     * Starts execution
     */
    @Override
    public void begin() {
        // run() executes on this new thread. A second call replaces the stored reference, so
        // cancel() reaches only the most recent thread.
        this.executionThread = new Thread(this, "PipelineRunner-JOBID_" + this.jobRequest.getId());
        this.executionThread.start();
    }

    /**
     * Handles stack trace messages for the given exception and hands off to the log writer.
     *
     */
    private void handleCommandException(Throwable t, JobStatus status, StringBuffer msg) {
        // Logs the error and writes the message header plus the full stack trace to the job log
        // without failing on I/O. It then notifies subscribers with the given status and rethrows.
        // Subscribers are notified before the RuntimeException ends the run thread.
        log.error("Pipeline Execution Error: " + t.toString());

        msg.append(ExceptionHelper.stack2string(t)).append("\n\n");

        this.jobLogWriter.logContentQuietly(msg.toString());

        // Notify all subscribers that execution finished in error.
        this.broadcastExecutionFinishedEvent(status);

        throw new RuntimeException(t);
    }

    /**
     * Returns the pipeline log file.
     *
     * @return Returns the pipeline log file.
     */
    @Override
    public File logFile() {
        return this.jobLogWriter.getFileToWriteTo();
    }

    /**
     * Left empty because the runner subscribes to itself only to satisfy the publisher contract.
     */
    @Override
    public void executionFinished(JobStatus status) {
        // Subscribes to self for publisher broadcasting requirements.
    }

    @Override
    public void fileChanged(String changes) {
        // Not in use.
    }

    @Override
    public void fileDeleted() {
        // Not in use.
    }

    @Override
    public void fileOpened() {
        // Not in use.
    }

    @Override
    public void readerClosed() {
        // Not in use.
    }

    /**
     * Handles all tasks and broadcast to all subscribers that the execution finished.
     */
    void broadcastExecutionFinishedEvent(JobStatus status) {
        if (log.isDebugEnabled()) {
            log.debug("Execution finished");
        }

        // Each subscriber is called in turn on the calling thread, which for run() is the
        // execution thread.
        for (SubjectDeploymentLifeCycle subject : this.subscribers) {
            subject.executionFinished(status);
        }
    }

    @Override
    public void run() {
        try {
            int stepCounter = 0;
            // Greater than zero only when the log file already holds "Executing Pipeline Step #"
            // lines from an earlier run. For example, a count of 3 skips steps 1 and 2 and retries
            // step 3.
            int stepStartingPoint = getExecutedStepsCount();

            this.progressMonitor.increase(2f); // Mark job as starting.

            Pipeline pipeline = jobRequest.getPipeline();
            // Prepares and validates all package versions.
            preparePackageVersions(pipeline);

            this.progressMonitor.increase(8f); // Mark job as starting.

            // Each step gets an equal share of 90 percent. For example, 3 steps get 30 each; with
            // no steps the loop below never runs.
            float stepPercentage = CollectionUtils.isNotEmpty(pipeline.getSteps()) ? 90f / pipeline.getSteps().size() : 0f;

            // Executes each step, and then waits for the jobs to finish,
            // inside each pipeline.
            for (PipelineStep step : pipeline.getSteps()) {
                stepCounter++;
                // A child is created even for skipped steps, so that completed() still credits
                // their share.
                ProgressMonitor stepProgressMonitor = this.progressMonitor.createChild(stepPercentage);

                // Check if it is the execution for this step or if this job is
                // being re-executed and this step is in the past already done
                // successfully.
                if (stepCounter < stepStartingPoint) {
                    this.jobLogWriter.logMessage("Retrying Pipeline, skipping Step # " + stepCounter);
                    stepProgressMonitor.completed();
                    continue;
                } else if (stepCounter == stepStartingPoint) {
                    this.jobLogWriter.logMessage("Retrying Pipeline Step # " + stepCounter);
                } else {
                    this.jobLogWriter.logMessage("Executing Pipeline Step #" + stepCounter);
                }

                if (step.getAction() != null) {
                    boolean skipAction = false;

                    // If any job of the step already has job ids, the step scheduled jobs in an
                    // earlier run. Its action is not repeated and the existing jobs are retried
                    // below.
                    for (AbstractJob job : step.getAllJobs()) {
                        if (CollectionUtils.isNotEmpty(job.getJobIds())) {
                            skipAction = true;
                            break;
                        }
                    }

                    if (!skipAction) {
                        // At this point, this action is not a rerun of a pipeline and needs to be executed.
                        // ---------------------
                        // ACTION RUNNER
                        // ---------------------
                        this.jobLogWriter.logMessage("Executing Step Action: (" + step.getAction() + ")");

                        // The factory may return null; the action is then passed over silently and
                        // the step goes on to its jobs.
                        AbstractStepActionRunner actionRunner = StepActionRunnerFactory.getInstance(step.getAction(),
                                                                                                    this.jobRequest,
                                                                                                    this.jobLogWriter);
                        if (actionRunner != null) {
                            try {
                                actionRunner.execute();

                                // Go to Job Preparation.
                            } catch (CommandSkipException e) {
                                step.setSkipped(true);

                                saveJob();
                                this.jobLogWriter.logMessage("Step [" + step.toString() + "] has been SKIPPED.");
                                continue; // Go to next step.

                            } catch (Throwable e) { // Any other error out of a action deployment marks pipeline with
                                                    // error.
                                // Executes a pipeline failure only if a failure pipeline is configured.
                                if (step.hasFailurePipeline() && step.getFailurePipelineId() == null) {
                                    List<Message> msgs = new ArrayList<Message>();

                                    String failurePipelineName = step.getFailurePipelineName();

                                    this.jobLogWriter.logMessage("Step [" + step.toString()
                                            + "] has Failure configured.");
                                    this.jobLogWriter.logMessage("Executing Pipeline -> " + failurePipelineName);

                                    step.setFailurePipelineId(getJobPlanService().runFailurePipeline(this.jobRequest,
                                                                                                     failurePipelineName,
                                                                                                     this.userDetail,
                                                                                                     this.jobRequest
                                                                                                     .getJobVariables(),
                                                                                                     msgs));

                                    this.jobLogWriter.logMessages(msgs);
                                }

                                throw e;
                            }
                        }
                    } else {
                        this.jobLogWriter.logMessage("Retrying Pipeline, skipping Step Action: (" + step.getAction()
                                + ")");
                    }
                }

                // ---------------
                // JOB PREPARATION
                // ---------------
                this.jobLogWriter.logMessage("Running ["
                        + (CollectionUtils.isNotEmpty(step.getAllJobs()) ? step.getAllJobs().size() : 0)
                        + "] jobs for this step.");

                // Schedule all Step's first job requests.
                // All the other jobs in step two and up will not be scheduled until the first job is successful.
                for (AbstractJob job : step.getFirstJobs()) {
                    List<Message> msgs = new ArrayList<Message>();

                    // If current job has no Job Ids then request a new job from scratch.
                    if (CollectionUtils.isEmpty(job.getJobIds())) {
                        msgs.addAll(getJobService().requestJob(this.jobRequest, job));
                    } else { // Else if the job has jobIds and is part of a
                             // re-run, retrys this job
                        msgs.addAll(getJobService().retryJob(this.jobRequest, job));
                    }

                    this.jobLogWriter.logMessages(msgs);

                    // Validate any job requisition errors.
                    for (Message msg : msgs) {
                        if (msg.isError()) {
                            throw new CommandExecutionException(getErrorMessage(msg));
                        }
                    }
                }

                // Waits for this step to finish before move to the next one.
                List<Integer> stepJobIds = new ArrayList<Integer>();
                for (AbstractJob job : step.getAllJobs()) {
                    stepJobIds.addAll(job.getJobIds());
                }

                // Update promotion to include jobIds in the database for rerun purposes, if needed.
                saveJob();

                // Each job gets an equal share of the step. For example, 4 ids get 25 each, and a
                // job at 50 percent adds 12.5 to the step.
                float jobPercentage = !stepJobIds.isEmpty() ? 100f / stepJobIds.size() : 0f;
                // Entries are never removed, so finished jobs keep counting toward the step's
                // progress.
                HashMap<Integer, ProgressMonitor> jobsProgressMonitorMap = new HashMap<Integer, ProgressMonitor>();
                for (Integer stepJobId : stepJobIds) {
                    jobsProgressMonitorMap.put(stepJobId, new ProgressMonitor());
                }

                // Waits for all jobs execution.
                this.jobLogWriter.logMessage("Waiting for [" + stepJobIds.size() + "] jobs execution.");
                // Errors are collected rather than thrown at once. The loop keeps waiting until
                // every job has left the list, and the pipeline then fails with all messages
                // together.
                StringBuilder executionErrors = new StringBuilder();

                while (true) {
                    try {
                        for (Iterator<Integer> iterator = stepJobIds.iterator(); iterator.hasNext();) {
                            Integer stepJobId = iterator.next();
                            // The job request is reloaded on every pass, so status and progress
                            // reflect the latest saved state.
                            JobRequest stepJobRequest = getJobService().loadManagedRequest(stepJobId);

                            // If the step jobRequest is null, then it has probably been removed from dashboard.
                            // Execution should not be effected by removing a job from within the GUI.
                            if (stepJobRequest == null) {
                                // Remove as not being executed.
                                iterator.remove();

                                continue;
                            }

                            JobStatus stepJobStatus = stepJobRequest.getStatus();
                            ProgressMonitor jobProgressMonitor = jobsProgressMonitorMap.get(stepJobId);
                            if (jobProgressMonitor != null && stepJobRequest.getProgressValue() != null) {
                                jobProgressMonitor.set(stepJobRequest.getProgressValue());
                            }

                            // Only finished jobs leave the wait list; jobs that have not finished
                            // are checked again on the next pass.
                            if (stepJobStatus.isFinished()) {
                                // Remove as not being executed.
                                iterator.remove();

                                // Null when no job in the step holds this id.
                                AbstractJob stepJob = getJobById(step, stepJobId);

                                if (stepJobStatus.isFinishedWithError()) {
                                    // Without continue-on-failure, the job's error is recorded and
                                    // the step will fail once the wait ends.
                                    if (!stepJobRequest.isContinueOnFailure()) {
                                        // Error out and throw exception.
                                        this.jobLogWriter.logMessage("Job (Id=" + stepJobId + ")["
                                                + stepJob.toString() + "] has FINISHED with ERRORS.");
                                        executionErrors.append("Job Id [" + stepJobId
                                                + "] has FINISHED with ERRORS. Pipeline has FAILED.\n");

                                        // Executes a pipeline failure only if a failure pipeline is configured.
                                        if (stepJob != null && stepJob.hasFailurePipeline()
                                                && stepJob.getFailurePipelineId() == null) {
                                            List<Message> msgs = new ArrayList<Message>();

                                            String failurePipelineName = stepJob.getFailurePipelineName();

                                            this.jobLogWriter.logMessage("Job [" + stepJob.toString()
                                                    + "] has Failure configured.");
                                            this.jobLogWriter.logMessage("Executing Pipeline -> " + failurePipelineName);

                                            stepJob.setFailurePipelineId(getJobPlanService().runFailurePipeline(this.jobRequest,
                                                                                                                failurePipelineName,
                                                                                                                this.userDetail,
                                                                                                                stepJobRequest
                                                                                                                .getJobData()
                                                                                                                .getVariables(),
                                                                                                                msgs));

                                            this.jobLogWriter.logMessages(msgs);
                                            // Saved straight away so the failure pipeline id
                                            // survives for a re-run.
                                            saveJob();
                                        }

                                    } else {// if
                                            // ("Continue on Failure" enabled)
                                        // Continue to next job, maintaining updated variables at this level.
                                        if (stepJobRequest instanceof DeploymentJobRequest) {
                                            this.jobRequest
                                                    .setJobVariables(((DeploymentJobRequest) stepJobRequest).getJobVariables());
                                        }

                                        this.jobLogWriter.logMessage("Job (Id=" + stepJobId + ")[" + stepJob.toString()
                                                + "] has FINISHED with ERRORS. Continue on FAILURE.");
                                    }
                                } else if (stepJobStatus.isRejected()) {
                                    this.jobLogWriter.logMessage("Job (Id=" + stepJobId + ")[" + stepJob.toString()
                                            + "] has been REJECTED.");
                                    executionErrors.append("Job Id [" + stepJobId
                                            + "] has been REJECTED. Pipeline has FAILED.\n");
                                } else if (stepJobStatus.isCancelled()) {
                                    this.jobLogWriter.logMessage("Job (Id=" + stepJobId + ")[" + stepJob.toString()
                                            + "] was CANCELLED.");
                                    executionErrors.append("Job Id [" + stepJobId
                                            + "] has been CANCELLED. Pipeline has FAILED.\n");
                                } else {
                                    // Continue execution. Set update job Variables at parent job level.
                                    if (stepJobRequest instanceof DeploymentJobRequest) {
                                        this.jobRequest
                                                .setJobVariables(((DeploymentJobRequest) stepJobRequest).getJobVariables());
                                    }
                                    this.jobLogWriter.logMessage("Job (Id=" + stepJobId + ")[" + stepJob.toString()
                                            + "] has FINISHED successfully.");
                                }

                                if (stepJobIds.isEmpty()) {
                                    this.jobLogWriter.logMessage("There is no step jobs in execution.");
                                } else {
                                    this.jobLogWriter.logMessage("There are still [" + stepJobIds.size()
                                            + "] step jobs in execution.");
                                }
                            }
                        }

                        // Recomputed from scratch on each pass as the sum of each job's share
                        // times its progress.
                        float stepProgress = 0;
                        for (ProgressMonitor jobProgressMonitor : jobsProgressMonitorMap.values()) {
                            stepProgress += jobPercentage * jobProgressMonitor.progress() / 100f;
                        }
                        stepProgressMonitor.set(stepProgress);

                        // The thread sleeps even after the last job leaves the list, so each step
                        // with jobs waits at least 2 seconds. An interrupt from cancel() lands
                        // here.
                        Thread.sleep(2000);

                        // Break only when all jobs within current step have completed or errored.
                        if (stepJobIds.isEmpty()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Terminate all remaining jobs.
                        for (Integer stepJobId : stepJobIds) {
                            JobHandler<? extends JobRequest> stepJob = getJobHandlerFactory().create(getJobService()
                                    .loadManagedRequest(stepJobId));
                            if (stepJob != null) {
                                stepJob.cancel(this.jobRequest.getUserName());
                            }
                        }

                        throw new CommandTerminationException("Current Job was INTERRUPTED.");
                    }
                }

                // Breaks current pipeline if there are any jobs in current step to error out.
                if (StringUtils.isNotBlank(executionErrors.toString())) {
                    throw new CommandExecutionException(executionErrors.toString());
                }
                // Continue execution. Step has no jobs with errors.
                this.jobLogWriter.logMessage("Step execution has finished.");

                stepProgressMonitor.completed();
            }

            // Reached only after all steps pass, or are skipped, without an exception.
            this.progressMonitor.completed(); // Mark job as complete.
            this.jobLogWriter.logContentQuietly("\n\nEnd Pipeline at: " + new Date()
                    + " - Completed Successfully.\n\n");

            // Notify all subscribers that execution finished successfully.
            broadcastExecutionFinishedEvent(JobStatus.COMPLETED);
        } catch (ProgressLockedException e) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Cancelled (details follow):" + "\n\n");
            handleCommandException(new CommandTerminationException("Pipeline Execution terminated by user."),
                                   JobStatus.CANCELLED,
                                   msg);

        } catch (CommandTerminationException e) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Cancelled by user (details follow):" + "\n\n");
            handleCommandException(e, JobStatus.CANCELLED, msg);

        } catch (CommandRejectionException e) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Rejected (details follow):" + "\n\n");
            handleCommandException(e, JobStatus.REJECTED, msg);

        } catch (CommandExecutionException e) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Error (details follow):" + "\n\n");
            handleCommandException(e, JobStatus.FAILED, msg);

        } catch (CommandTimeoutException e) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Timed Out (details follow):" + "\n\n");
            handleCommandException(e, JobStatus.TIMED_OUT, msg);

        } catch (CommandInvocationException e) {
            log.error(e.getMessage(), e);
            StringBuffer msg = new StringBuffer("Pipeline error (details follow):" + "\n\n");
            handleCommandException(e, JobStatus.UNEXECUTABLE, msg);

        } catch (Throwable t) {
            StringBuffer msg = new StringBuffer("Pipeline Execution Fatal Error (details follow):" + "\n\n");
            handleCommandException(t, JobStatus.UNEXECUTABLE, msg);
        }
    }

    /**
     * Builds "severity name - summary", then adds " - detail" when the detail is not blank and a
     * line with the exception message when an exception is present.
     */
    private String getErrorMessage(Message msg) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(msg.getSeverity().name()).append(" - ").append(msg.getSummary());

        if (StringUtils.isNotBlank(msg.getDetail())) {
            errorMsg.append(" - ").append(msg.getDetail());
        }

        if (msg.getException() != null) {
            errorMsg.append("\nException Msg: ").append(ExceptionUtils.getMessage(msg.getException()));
        }

        return errorMsg.toString();
    }

    /**
     * Rewrites each job's version to a concrete package name, resolving each distinct version
     * once. Packages are cached by "project.version", with the target name added for ROLLBACK, for
     * example "app.1.2" or "app.ROLLBACK.srv1".
     */
    private void preparePackageVersions(Pipeline pipeline) throws Exception, PackageNoFoundException {
        DeploymentPackage jobPackage;
        Map<String, DeploymentPackage> pkgsMap = new HashMap<String, DeploymentPackage>();

        // Resolves the package versions of all jobs in the given pipeline.
        for (PipelineStep step : pipeline.getSteps()) {
            for (AbstractJob job : step.getAllJobs()) {

                // Checks if this job package was previously resolved.
                String key = job.getProjectName() + "." + job.getVersion()
                        + ("ROLLBACK".equals(job.getVersion()) ? "." + AbstractJob.getTargetName(job) : "");

                // Jobs sharing a key reuse one package, so a "NEW VERSION" key creates one
                // package, not one per job.
                jobPackage = pkgsMap.get(key);
                if (jobPackage == null) {
                    // Any version ending in "NEW VERSION" creates a package and logs to the job's
                    // log file.
                    if (job.getVersion().endsWith("NEW VERSION")) { // Create package
                        jobPackage = getDeploymentPackageService().createNewDeploymentPackage(job.getProjectName(),
                                                                                              this.userDetail,
                                                                                              new JobFileLog(this.jobLogWriter
                                                                                                      .getFileToWriteTo()),
                                                                                              false);

                    } else if (job.getVersion().equals("LATEST VERSION")) { // Fetch Latest package version
                        jobPackage = getDeploymentPackageService().fetchLatestDeploymentPackage(job.getProjectName(),
                                                                                                null);

                    } else if (job.getVersion().equals("ROLLBACK")) { // Fetch package version for
                                                                      // rollback
                        if (StringUtils.isBlank(AbstractJob.getTargetName(job))) {
                            continue; // Can not process rollback if a target machine has not been defined.
                        }

                        // In a rollback pipeline the package deployed before the latest successful
                        // one is used; otherwise the latest successful one is used.
                        if (pipeline.isRollback()) { // Fetch latest former successful prom deployment.
                            jobPackage = getDeploymentPackageService().fetchLatestFormerSuccessfulDeployedPackage(job
                                    .getProjectName(), AbstractJob.getTargetName(job), false);

                        } else {
                            jobPackage = getDeploymentPackageService().fetchLatestSuccessfulDeployedPackage(job
                                                                                                                    .getProjectName(),
                                                                                                            AbstractJob
                                                                                                            .getTargetName(job),
                                                                                                            false);
                        }

                    } else { // Fetch package version based on the given version id.
                        jobPackage = getDeploymentPackageService().fetchDeploymentPackage(job.getProjectName(),
                                                                                          null,
                                                                                          job.getVersion());
                    }

                    pkgsMap.put(key, jobPackage);
                    // Also stores the package under the key without a target. For example,
                    // "app.ROLLBACK.srv1" is also cached as "app.ROLLBACK" if that key is free.
                    // The second pass uses it for ROLLBACK jobs without a target.
                    pkgsMap.putIfAbsent(job.getProjectName() + "." + job.getVersion(), jobPackage);
                }

                job.setVersion(jobPackage.getPackagename());
            }
        }

        // Verifies that the ROLLBACK packages were successfully retrieved.
        for (PipelineStep step : pipeline.getSteps()) {
            for (AbstractJob job : step.getAllJobs()) {
                if (job.getVersion().equals("ROLLBACK")) {
                    String key = job.getProjectName() + "." + job.getVersion();
                    jobPackage = pkgsMap.get(key);

                    if (jobPackage != null) {
                        job.setVersion(jobPackage.getPackagename());
                    } else {
                        throw new PackageNoFoundException("Promotion ROLLBACK package version cannot be resolved for project ["
                                + job.getProjectName() + "].");
                    }
                }
            }
        }
    }

    /**
     * Returns the first job of the step whose ids include the given id, or null if none match.
     */
    private AbstractJob getJobById(PipelineStep step, Integer stepJobId) {
        for (AbstractJob job : step.getAllJobs()) {
            if (job.getJobIds().contains(stepJobId)) {
                return job;
            }
        }

        return null;
    }

    @Override
    public ProgressMonitor progressMonitor() {
        return this.progressMonitor;
    }

    /**
     * Deliberately empty; pipeline runs cannot be resumed.
     */
    @Override
    public void resume() {
        // not support
    }

    /**
     * Returns the number of pipeline steps already recorded as executed in the job log file.
     *
     * @return Returns the number of pipeline steps already recorded as executed in the job log file.
     */
    private int getExecutedStepsCount() {
        // Counts log lines containing "Executing Pipeline Step #". Read errors are logged and the
        // count reached so far is returned, and 0 is returned when the file is absent or
        // unreadable.
        int counter = 0;
        if (jobLogWriter != null) {
            File jobLog = this.jobLogWriter.getFileToWriteTo();
            if (jobLog != null && jobLog.exists() && jobLog.canRead()) {
                BufferedReader reader = null;
                String myline = null;
                try {
                    reader = new BufferedReader(new FileReader(jobLog));
                    while ((myline = reader.readLine()) != null) {
                        if (myline.contains("Executing Pipeline Step #")) {
                            counter++;
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
        }

        return counter;
    }

    /**
     * Save job data. This is only used for re-run purposes.
     */
    private void saveJob() {
        // A handler is created for the pipeline request itself, and it saves the request's current
        // state, including job ids, variables and failure pipeline ids.
        if (this.jobRequest != null) {
            JobHandler<?> jobHandler = getJobHandlerFactory().create(this.jobRequest);
            if (jobHandler != null) {
                jobHandler.saveJob(false);
            }
        }
    }

    /**
     * These lookups fetch a Spring bean by name from AppContext on every call instead of holding
     * it in a field.
     */
    private JobHandlerFactory getJobHandlerFactory() {
        return AppContext.get().getBean("jobHandlerFactory", JobHandlerFactory.class);
    }

    private JobService getJobService() {
        return AppContext.get().getBean("jobService", JobService.class);
    }

    private DeploymentPackageService getDeploymentPackageService() {
        return AppContext.get().getBean("deploymentPackageService", DeploymentPackageService.class);
    }

    private JobPlanService getJobPlanService() {
        return AppContext.get().getBean("jobPlanService", JobPlanService.class);
    }
}
