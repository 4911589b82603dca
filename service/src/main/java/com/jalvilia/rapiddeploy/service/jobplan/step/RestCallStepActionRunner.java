/*
 * Polls a REST endpoint until its response matches a configured regex, then lets the pipeline step
 * continue. The job is marked halted first. Each pass re-reads the job status when clustered,
 * stops on cancellation, calls the service and logs the response. A match sets RESUMING, which the
 * check at the end of the pass turns into EXECUTING before returning. A miss is tested against the
 * optional skip regex and then the optional failure regex, counts one try, and sleeps for the
 * polling interval converted to seconds.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.RestCallStepAction;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.rest.RestCallServiceImpl;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RestCallStepActionRunner extends AbstractStepActionRunner {

	private static final long serialVersionUID = -2443897346024098756L;
	/**
	 * Source of the URL, method, parameters, response regexes, try limit and polling settings read
	 * by execute().
	 */
	private final RestCallStepAction restCallStepAction;

	public RestCallStepActionRunner(RestCallStepAction manualStepAction,
			PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.restCallStepAction = manualStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException, CommandTimeoutException,
			CommandSkipException, CommandTerminationException {
		try {
			// Marks the step as halted while waiting for the expected response
			saveJob(getJobRequest().changeStatus(JobStatus.STEP_HALTED));
			
			// Number of tries executed so far
			int counter = 0;
			// Parameters for REST calling task
			HashMap<String, Object> resourcesForRestCallTask = new HashMap<String, Object>();
				// The keys of this map are what RestCallServiceImpl receives. The same map is
				// reused for every try, so each call sends an identical request.
				resourcesForRestCallTask.put("restServiceURL",
						restCallStepAction.getRestServiceUrl());
				resourcesForRestCallTask.put("restHttpMethod",
						restCallStepAction.getRestHttpMethod());
				// The connection timeout is fixed at 15 seconds whatever the action configures.
				resourcesForRestCallTask.put("connectionTimeoutSecs", 15);
				resourcesForRestCallTask.put("requestContentType",
						restCallStepAction.getRequestContentType());
				resourcesForRestCallTask.put("headerParams",
						restCallStepAction.getHeaderParams());
				resourcesForRestCallTask.put("queryParams",
						restCallStepAction.getQueryParams());
				resourcesForRestCallTask.put("postParams",
						restCallStepAction.getPostParams());
			
			// Used as a regex with find(), so it may match anywhere in the body. For example, "OK"
			// matches "status: OK".
			String expectedResponse = restCallStepAction.getExpectedResponse();
			
			// Setting Number of tries
			int numberOfTries = (restCallStepAction.getNumberOfTries() != null)? restCallStepAction.getNumberOfTries():0;
			
			// Setting Polling Interval based on user choice (minutes, hours, days)
			int pollingInterval = getRealPollingInterval();
			
			// A pass ends the loop only by returning on resume, by throwing, or when the status is
			// skipping at the loop test.
			do {
				// if db clustered, at least sync statuses from db
				if (getGlobalConfig().isRapidDeployClustered()) {
					// The status is reloaded from the job service only in clustered mode.
					// Otherwise the in-memory request status is the only one seen.
					getJobRequest().changeStatus(
							getJobService().loadJobStatus(
									getJobRequest().getId()));
				}
				
				// Check if we have been CANCELLED
				if (getJobRequest().getStatus().isCancelled()) {
					throw new CommandTerminationException(
							"Current Job has been CANCELLED.");
				}
				
				// Sending request
				getJobLogWriter().logMessage("Sending given request");
				// A fresh service object is built for each try from the shared parameter map.
				RestCallServiceImpl restCallService = new RestCallServiceImpl(resourcesForRestCallTask);
				String response = restCallService.callService();
				
				// Log response
				getJobLogWriter().logMessage("Received response: ");
				getJobLogWriter().logMessage(response);
				
				// Check if response is as expected
				Pattern p = Pattern.compile(expectedResponse);
				Matcher m = p.matcher(response);
				if (m.find()) {
					// This status is only set in memory. The resume check below persists EXECUTING
					// and returns within the same pass.
					getJobRequest().changeStatus(JobStatus.RESUMING);
					getJobLogWriter().logMessage("Expected reqex " + restCallStepAction.getExpectedResponse() + "found in webservice response");
					getJobLogWriter().logMessage("Response MATCHED!");
				} else {
					getJobLogWriter().logMessage("Response doesn't match given regex.");
					
					//Check if response matches any of skip responses
					String expectedSkipResponse = restCallStepAction.getExpectedSkipResponse();
					// The skip regex is tested before the failure regex, so a response matching
					// both makes the step skip rather than fail.
					if (StringUtils.isNotBlank(expectedSkipResponse)) {
						getJobLogWriter().logMessage("Checking expected skip response");
						p = Pattern.compile(expectedSkipResponse);
						m = p.matcher(response);
						if (m.find()) {
							throw new CommandSkipException("Response matches expected skip response");
						} else {
							getJobLogWriter().logMessage("Response doesn't match expected skip regex as well");
						}
					}
					
					//Check if response matches any of failure responses
					String expectedFailureResponse = restCallStepAction.getExpectedFailureResponse();
					if (StringUtils.isNotBlank(expectedFailureResponse)) {
						getJobLogWriter().logMessage("Checking expected failure response");
						p = Pattern.compile(expectedFailureResponse);
						m = p.matcher(response);
						if (m.find()) {
							throw new CommandExecutionException("Response matches expected failure response");
						} else {
							getJobLogWriter().logMessage("Response doesn't match expected failure regex as well");
						}
					}
					
					//Counter increase
					counter++;
					// A null or zero try count means unlimited tries. With 3, the third miss sets
					// counter to 3, saves TIMED_OUT and throws without sleeping again.
					if (numberOfTries != 0 && counter >= numberOfTries) {
						saveJob(getJobRequest().changeStatus(
								JobStatus.TIMED_OUT));
						throw new CommandTimeoutException(
								"After " + numberOfTries + " retries it was not possible to get expected response");
					}
					
					//Waiting for next call
					getJobLogWriter().logMessage("Waiting for next call, retrying in "+restCallStepAction.getPollingInterval() + " " + restCallStepAction.getPollingIntervalMode());
					// The interval is in seconds and sleep takes milliseconds. A 2-minute setting
					// becomes 120 s, so the call sleeps 120000 ms.
					Thread.sleep(pollingInterval * 1000);
				}
				//Check for Resume Job
				if (getJobRequest().getStatus().isResumming()) {
					saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
					getJobLogWriter().logMessage(
							"Continue with Step Execution.");
					return;
				}
			} while (!getJobRequest().getStatus().isSkipping());
			// Skipping current Step execution
			saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
			// Reached only when the status is skipping at the end of a pass with no match. The
			// status is reset to EXECUTING before the skip exception.
			getJobLogWriter().logMessage("Skipping current Step Execution.");
			throw new CommandSkipException("Current Step has been SKIPPED.");
		} catch (InterruptedException e) {
			// Thread.sleep was interrupted while waiting between tries.
			throw new CommandTerminationException("Current Job was INTERRUPTED.");
		} catch (CommandExecutionException | CommandTimeoutException | CommandSkipException | CommandTerminationException e) {
			// The step's own outcome exceptions are rethrown unchanged so the generic clause below
			// does not wrap them.
			throw e;
		} catch (Throwable e) {
			// Anything else, such as an invalid regex or a failure inside the REST call, becomes
			// an execution failure that keeps its cause.
			throw new CommandExecutionException(e.getMessage(), e);
		}
		
	}

	/**
	 * Returns the interval in seconds. It defaults to 60 when unset, scaled by the mode: 5 with
	 * "hours" gives 5 × 3600 = 18000.
	 */
	private int getRealPollingInterval() {
		int interval = 60;
		if (restCallStepAction.getPollingInterval() != null) {
			interval = restCallStepAction.getPollingInterval();
		} else {
			getJobLogWriter().logMessage("Polling Interval is not defined, using default 60 "+restCallStepAction.getPollingIntervalMode()+".");
		}
		// Modes are compared as exact strings. Any mode other than minutes, hours or days leaves
		// the value as seconds.
		if (restCallStepAction.getPollingIntervalMode().equals("minutes")) {
			return interval * 60; 
		} else if (restCallStepAction.getPollingIntervalMode().equals("hours")) {
			return interval * 3600;
		} else if (restCallStepAction.getPollingIntervalMode().equals("days")) {
			return interval * 24 * 3600; 
		}
		return interval; // seconds
	}

}
