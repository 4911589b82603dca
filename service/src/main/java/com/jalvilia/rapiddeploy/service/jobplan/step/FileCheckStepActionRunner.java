/*
 * Halts a pipeline job until a watched file changes on the hosts of a named server, then lets the
 * step continue. On the first loop pass it records the file's size, date and/or content for each
 * host. On each later pass it reads them again and compares, sleeping for the configured polling
 * interval between passes. Every pass first honours cancel, resume and skip requests from the job
 * status, reloaded from storage when running clustered, and an optional try limit ends the wait
 * with a timeout.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.FileCheckStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import java.util.HashMap;
import java.util.Map;

public class FileCheckStepActionRunner extends AbstractStepActionRunner {
	private static final long serialVersionUID = -1367028580988873396L;

	private final FileCheckStepAction fileCheckStepAction;

	public FileCheckStepActionRunner(FileCheckStepAction fileCheckStepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.fileCheckStepAction = fileCheckStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException, CommandTimeoutException, CommandSkipException, CommandInvocationException, CommandTerminationException {
		try {
			// The job is saved as halted before any check, so outside resume, skip and cancel
			// requests apply to this waiting step.
			saveJob(getJobRequest().changeStatus(JobStatus.STEP_HALTED));

			FileInfo fileInfo;
			Map<String, FileInfo> fileInfoMap = null;
			int counter = 0;
			// A missing number of tries is treated as 0, which disables the timeout check below
			// and lets the loop wait without limit.
			int numberOfTries = fileCheckStepAction.getNumberOfTries() != null ? fileCheckStepAction.getNumberOfTries() : 0;
			int pollingInterval = getRealPollingInterval();
			boolean checkSize = fileCheckStepAction.isCheckSizeChange();
			boolean checkDate = fileCheckStepAction.isCheckDateChange();
			boolean checkContent = fileCheckStepAction.isCheckContentChange();
			boolean changed;

			// With all three detections off, the step fails with CommandInvocationException before
			// the server is looked up.
			if (!checkSize && !checkDate && !checkContent) {
				throw new CommandInvocationException("No file detection change funtion ENABLED. It should have enabled at least one, Date or Size or Content detection.");
			}

			Server server = getServerRepository().findByName(fileCheckStepAction.getServerName(), true);
			IPluginTransport transport = TransportHandlerFactory.getTransportImpl(server);

			while (true) {
				// When clustered, the stored status is reloaded on every pass so a change made
				// elsewhere is seen; otherwise only the in-memory status is used.
				if (getGlobalConfig().isRapidDeployClustered()) {
					getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequest().getId()));
				}
				if (getJobRequest().getStatus().isCancelled()) {
					throw new CommandTerminationException("Current Job has been CANCELLED.");
				}
				// The first pass only captures the baseline for each host, so comparisons begin on
				// the second pass, one polling interval later.
				if (fileInfoMap == null) {
					fileInfoMap = new HashMap<>();
					for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
						getJobLogWriter().logMessage("Retrieving initial information of file [" + fileCheckStepAction.getFullPath() + "] in host [" + hostname + "].");
						fileInfo = transport.retrieveFileInformation(hostname, fileCheckStepAction.getFullPath(), checkSize, checkDate, checkContent);
						getJobLogWriter().logMessage("File Information found in host [" + hostname + "]: " + fileInfo);
						fileInfoMap.put(hostname, fileInfo);
					}
				} else {
					// A change counts only when every host differs from its baseline: a single
					// host whose current info equals its initial info sets changed to false for
					// the whole pass.
					changed = true;
					for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
						FileInfo initialFileInfo = fileInfoMap.get(hostname);
						FileInfo currentFileInfo = transport.retrieveFileInformation(hostname, fileCheckStepAction.getFullPath(), checkSize, checkDate, checkContent);
						getJobLogWriter().logMessage("Comparing File Information in host [" + hostname + "]: Initial [" + initialFileInfo + "] Current [" + currentFileInfo + "]");
						if (initialFileInfo.equals(currentFileInfo)) {
							changed = false;
						}
					}
					if (changed) {
						getJobLogWriter().logMessage("Change FOUND.");
						// Setting RESUMING here sends a detected change through the same exit path
						// as an outside resume request just below.
						getJobRequest().changeStatus(JobStatus.RESUMING);
					} else {
						getJobLogWriter().logMessage("Change NOT Found!.");
					}
				}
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
				// Worked numbers: with 3 tries, counter is compared before it is incremented, so
				// the check passes with counter 0, 1, 2 and 3 and times out on the fifth pass,
				// which is the baseline pass plus four unchanged comparisons.
				if (numberOfTries > 0) {
					if (numberOfTries < counter++) {
						saveJob(getJobRequest().changeStatus(JobStatus.TIMED_OUT));
						throw new CommandTimeoutException("After " + numberOfTries + " retries it was not possible to detect any file change.");
					}
				}
				getJobLogWriter().logMessage("Waiting for next change detection, retrying again in " + fileCheckStepAction.getPollingInterval() + " " + fileCheckStepAction.getPollingIntervalMode());
				// getRealPollingInterval returns seconds, so the value is multiplied by 1000 to
				// give milliseconds.
				Thread.sleep(pollingInterval * 1000);
			}
		} catch (InterruptedException e) {
			// An interrupted sleep ends the step as a termination, the same outcome as a cancel.
			throw new CommandTerminationException("Current Job was INTERRUPTED.");
		} catch (CommandInvocationException | CommandTimeoutException | CommandSkipException | CommandTerminationException e) {
			throw e;
		} catch (Throwable e) {
			throw new CommandExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Converts the configured interval to seconds, defaulting to 60 in the configured unit when
	 * none is set. Example: 2 with "hours" gives 2*60*60 = 7200. Any other unit string returns the
	 * number unchanged.
	 */
	private int getRealPollingInterval() {
		int interval = 60;
		if (fileCheckStepAction.getPollingInterval() != null) {
			interval = fileCheckStepAction.getPollingInterval();
		} else {
			getJobLogWriter().logMessage("Polling Interval is not defined, using default 60 " + fileCheckStepAction.getPollingIntervalMode() + ".");
		}
		if (fileCheckStepAction.getPollingIntervalMode().equals("minutes")) {
			return interval * 60;
		} else if (fileCheckStepAction.getPollingIntervalMode().equals("hours")) {
			return interval * 60 * 60;
		} else if (fileCheckStepAction.getPollingIntervalMode().equals("days")) {
			return interval * 24 * 60 * 60;
		}
		return interval;
	}
}
