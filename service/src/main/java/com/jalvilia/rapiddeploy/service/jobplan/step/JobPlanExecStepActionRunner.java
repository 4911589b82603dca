/*
 * Runs another job plan as a step of the current pipeline job. It resolves the target plan by id
 * or name for the requesting user, starts it, and keeps the ids of the pipeline jobs that run
 * produced. In asynchronous mode the step continues at once. Otherwise it halts the current job
 * and polls every two seconds, with verifyJobExecution dropping finished jobs from the id list,
 * until the list is empty or the job is resumed, skipped or cancelled; a cancel is passed on to
 * the jobs still running.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class JobPlanExecStepActionRunner extends AbstractStepActionRunner {

	private static final long serialVersionUID = 2196328435711635197L;

	private final JobPlanExecStepAction jobPlanExecStepAction;

	public JobPlanExecStepActionRunner(JobPlanExecStepAction jobPlanExecStepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.jobPlanExecStepAction = jobPlanExecStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException, CommandSkipException, CommandInvocationException, CommandTerminationException {
		try {
			boolean failed = false;
			UserDetail requester = getUserService().loadUserDetailByUsername(getJobRequest().getUserName(), true);
			List<Message> resolutionMsgs = new ArrayList<>();
			JobPlan jobPlan = getJobPlanService().resolveStepJobPlan(jobPlanExecStepAction.getJobPlanName(), jobPlanExecStepAction.getJobPlanId(), requester, resolutionMsgs);
			// Resolution messages are logged whether or not a plan was found, so the log shows why
			// a lookup failed.
			getJobLogWriter().logMessages(resolutionMsgs);

			if (jobPlan == null) {
				throw new CommandExecutionException("Job Plan [" + jobPlanExecStepAction.getJobPlanName() + "] not found: there is no Job Plan with Id=" + jobPlanExecStepAction.getJobPlanId() + " on this installation and none with that name visible to user [" + getJobRequest().getUserName() + "].");
			}
			
			getJobLogWriter().logMessage("Executing Job Plan: " + jobPlanExecStepAction.getJobPlanName() + " (Id=" + jobPlan.getId() + ")");

			List<Message> msgs = new ArrayList<>();
			List<Integer> pipelineJobIds = getJobPlanService().runJobPlan(jobPlan.getId(), requester, msgs);
			getJobLogWriter().logMessages(msgs);
			// Errors alone do not fail the step. It fails here only if the run also produced no
			// pipeline jobs, so a run that started some jobs despite errors still waits on those
			// jobs.
			if (hasAnyErrorMessage(msgs) && pipelineJobIds.isEmpty()) {
				throw new CommandInvocationException("Job Plan [" + jobPlanExecStepAction.getJobPlanName() + "(Id=" + jobPlan.getId() + ")] validation failed!");
			}
			if (!jobPlanExecStepAction.isAsyncExecution()) {
				// Saved as halted so that outside resume, skip and cancel requests reach this
				// loop.
				saveJob(getJobRequest().changeStatus(JobStatus.STEP_HALTED));
				while (true) {
					if (getGlobalConfig().isRapidDeployClustered()) {
						getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequest().getId()));
					}
					if (getJobRequest().getStatus().isCancelled()) {
						// Cancelling this step cascades to the started jobs. Each job still listed
						// is loaded, given a handler and cancelled in the requester's name; jobs
						// that already finished were removed by verifyJobExecution.
						if (CollectionUtils.isNotEmpty(pipelineJobIds)) {
							JobRequest pipelineJobRequest;
							JobHandler<?> job;
							for (Integer pipelineJobId : pipelineJobIds) {
								pipelineJobRequest = getJobService().loadManagedRequest(pipelineJobId);
								job = getJobHandlerFactory().create(pipelineJobRequest);
								job.cancel(requester.getUsername());
							}
						}
						throw new CommandTerminationException("Current Job has been CANCELLED.");
					}
					// failed is never reset, so one job finishing with errors makes the step fail
					// once all jobs are done, even if later jobs succeed.
					if (!verifyJobExecution(pipelineJobIds)) {
						failed = true;
					}
					// An empty list means every started job has finished. Example: ids [7, 8]; one
					// poll finds 7 finished OK, leaving [8]; the next finds 8 finished with
					// errors, leaving [] with failed true, so the step throws.
					if (!CollectionUtils.isNotEmpty(pipelineJobIds)) {
						if (failed) {
							throw new CommandExecutionException("Job Plan has FINISHED with ERRORS.");
						} else {
							getJobLogWriter().logMessage("Job Plan: " + jobPlanExecStepAction.getJobPlanName() + " (Id=" + jobPlan.getId() + ") is DONE.");
							getJobRequest().changeStatus(JobStatus.RESUMING);
						}
					}
					// Reached either through the DONE branch above or through an outside resume,
					// which stops waiting even while jobs are still listed.
					if (getJobRequest().getStatus().isResumming()) {
						saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
						getJobLogWriter().logMessage("Continue with Step Execution.");
						return;
					}
					if (getJobRequest().getStatus().isSkipping()) {
						saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
						getJobLogWriter().logMessage("Skipping current Step Execution.");
						throw new CommandSkipException("Current Step has been SKIPPED.");
					}
					Thread.sleep(2 * 1000L); // Wait 2s
				}
			} else {
				getJobLogWriter().logMessage("Asynchronous Job Plan execution.");
				getJobLogWriter().logMessage("Continue with Step Execution.");
			}
		} catch (InterruptedException e) {
			throw new CommandTerminationException("Current Job was INTERRUPTED.");
		} catch (CommandExecutionException | CommandSkipException | CommandInvocationException | CommandTerminationException e) {
			throw e;
		} catch (Throwable e) {
			throw new CommandExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Checks each listed job's stored status and removes finished jobs from the caller's list in
	 * place through the iterator, which is what lets the polling loop end. Returns false if any
	 * job removed in this call finished with errors. Jobs still running stay in the list and do
	 * not affect the result.
	 */
	private boolean verifyJobExecution(List<Integer> pipelineJobIds) throws FileNotFoundException, IOException {
		boolean ok = true;
		if (CollectionUtils.isNotEmpty(pipelineJobIds)) {
			JobRequest pipelineJobRequest;
			for (Iterator<Integer> iterator = pipelineJobIds.iterator(); iterator.hasNext();) {
				Integer pipelineJobId = iterator.next();
				pipelineJobRequest = getJobService().loadManagedRequest(pipelineJobId);
				JobStatus pipelineJobStatus = pipelineJobRequest.getStatus();
				if (pipelineJobStatus.isFinished()) {
					iterator.remove();
					if (pipelineJobStatus.isFinishedWithError()) {
						getJobLogWriter().logMessage("Pipeline job Id [" + pipelineJobId + "] has FINISHED with ERRORS.");
						ok = false;
					} else {
						getJobLogWriter().logMessage("Pipeline job Id [" + pipelineJobId + "] has FINISHED SUCCESSFULLY.");
					}
					// Logged after the removal, so the count leaves out the job just removed.
					getJobLogWriter().logMessage("There are still [" + pipelineJobIds.size() + "] pipeline jobs in execution.");
				}
			}
		}
		return ok;
	}

}
