/*
 * Pauses a pipeline job until a person resumes or skips it, or an optional timeout passes. Before
 * waiting it gathers the requester and, if the step's security group loads, every member of it
 * into a duplicate-free set of users to notify. It also records the group name as the job's
 * authoriser with no auth date. The loop checks every two seconds for cancel, timeout, resume and
 * skip, and the finally block restores the original authoriser name and date whenever they differ,
 * however the step ended.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ManualStepAction;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManualStepActionRunner extends AbstractStepActionRunner {
	private static final long serialVersionUID = -7012693168992076496L;
	private final static Log log = LogFactory.getLog(ManualStepActionRunner.class);
	private final ManualStepAction manualStepAction;

	public ManualStepActionRunner(ManualStepAction manualStepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.manualStepAction = manualStepAction;
	}

	@Override
	public void execute() throws CommandExecutionException, CommandTimeoutException, CommandSkipException, CommandTerminationException {
		// Captured before the try block so the finally block can compare against them and restore
		// them.
		String jobAuthUserName = getJobRequest().getAuthUserName();
		Date jobAuthDate = getJobRequest().getAuthDate();
		try {
			Group securityGroup = fetchSecurityGroup();
			Set<String> notificationUserNamesList = new HashSet<>();
			notificationUserNamesList.add(getJobRequest().getUserName());
			if (securityGroup != null) {
				for (UserDetail user : securityGroup.getUsers()) {
					notificationUserNamesList.add(user.getUsername());
				}
				getJobRequest().setAuthUserName(securityGroup.getName());
				getJobRequest().setAuthDate(null);
			}
			// Saved as halted after the authoriser change, so the stored job shows both before the
			// notification goes out.
			saveJob(getJobRequest().changeStatus(JobStatus.STEP_HALTED));

			String[] notificationUserNames = notificationUserNamesList.toArray(new String[notificationUserNamesList.size()]);

			getEmailService().notifyHaltedJobRequest(getJobRequest(), manualStepAction.getNotificationMessage(), notificationUserNames);

			long initial = System.currentTimeMillis();

			// The sleep comes first, so even a job resumed straight away waits at least two
			// seconds.
			do {
				Thread.sleep(2 * 1000L); // Wait 2s

				if (getGlobalConfig().isRapidDeployClustered()) {
					getJobRequest().changeStatus(getJobService().loadJobStatus(getJobRequest().getId()));
				}
				if (getJobRequest().getStatus().isCancelled()) {
					throw new CommandTerminationException("Current Job has been CANCELLED.");
				}
				// The timeout counts minutes from just after the notifications were sent, and no
				// configured timeout means no limit. Example: 30 gives 30*60*1000 = 1,800,000 ms.
				boolean timeout = manualStepAction.getManualTimeout() != null && System.currentTimeMillis() > (initial + (manualStepAction.getManualTimeout() * 60 * 1000));
				if (timeout) {
					if (!manualStepAction.isContinueOnTimeout()) {
						saveJob(getJobRequest().changeStatus(JobStatus.TIMED_OUT));
						throw new CommandTimeoutException("Manual Execution Step was TIMED OUT.");
					} else {
						// With continue-on-timeout, the step resumes and the same users are told,
						// instead of failing.
						getJobRequest().changeStatus(JobStatus.RESUMING);
						getEmailService().notifyContinueAfterTimedoutJobRequest(getJobRequest(), notificationUserNames);
					}
				}
				if (getJobRequest().getStatus().isResumming()) {
					saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
					getJobLogWriter().logMessage("Resuming Manual Execution Step");
					return;
				}
			} while (!getJobRequest().getStatus().isSkipping());
			saveJob(getJobRequest().changeStatus(JobStatus.EXECUTING));
			getJobLogWriter().logMessage("Skipping current Step Execution.");
			throw new CommandSkipException("Current Step has been SKIPPED.");
		} catch (InterruptedException e) {
			throw new CommandTerminationException("Current Job was INTERRUPTED.");
		} catch (CommandTerminationException | CommandTimeoutException | CommandSkipException e) {
			throw e;
		} catch (Throwable e) {
			throw new CommandExecutionException(e.getMessage(), e);
		} finally {
			try {
				// Only a difference from the values saved on entry triggers the restore and save.
				// Failures here are logged, not thrown, so they do not replace the step's own
				// outcome.
				if (!Strings.CS.equals(getJobRequest().getAuthUserName(), jobAuthUserName) || !DateHelper.equals(getJobRequest().getAuthDate(), jobAuthDate)) {
					getJobRequest().setAuthUserName(jobAuthUserName);
					getJobRequest().setAuthDate(jobAuthDate);
					saveJob(false);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns null for a blank group name or when loading fails (the failure is logged), in which
	 * case only the requester is notified and the authoriser is left untouched.
	 */
	private Group fetchSecurityGroup() {
		if (StringUtils.isNotBlank(manualStepAction.getSecurityGroup())) {
			try {
				return getGroupService().loadGroupByName(manualStepAction.getSecurityGroup(), true);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

}
