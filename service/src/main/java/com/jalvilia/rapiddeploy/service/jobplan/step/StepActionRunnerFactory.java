/*
 * Builds the runner for a step action by checking the action's concrete type. Each recognised
 * action type is paired with its runner, which receives the same job request and log writer. The
 * chosen runner's execute() then performs the step.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.CommandRunStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployAgentStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployJavaStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.FileCheckStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ManualStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.RestCallStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ServerRestartStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.VariableCheckStepAction;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;

public class StepActionRunnerFactory {

	public static AbstractStepActionRunner getInstance(
			AbstractStepAction stepAction, PipelineJobRequest jobRequest,
			JobLogWriter jobLogWriter) {
		// The instanceof tests run in order and the first match wins. If one action type extends
		// another, the earlier test decides the runner.
		if (stepAction instanceof ManualStepAction) {
			return new ManualStepActionRunner((ManualStepAction) stepAction,
					jobRequest, jobLogWriter);
		} else if (stepAction instanceof RestCallStepAction) {
			return new RestCallStepActionRunner(
					(RestCallStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof FileCheckStepAction) {
			return new FileCheckStepActionRunner(
					(FileCheckStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof JobPlanExecStepAction) {
			return new JobPlanExecStepActionRunner(
					(JobPlanExecStepAction) stepAction, jobRequest,
					jobLogWriter);
		} else if (stepAction instanceof DeployJavaStepAction) {
			return new DeployJavaStepActionRunner(
					(DeployJavaStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof DeployAgentStepAction) {
			return new DeployAgentStepActionRunner(
					(DeployAgentStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof ServerRestartStepAction) {
			return new ServerRestartStepActionRunner(
					(ServerRestartStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof CommandRunStepAction) {
			return new CommandRunStepActionRunner(
					(CommandRunStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof VariableCheckStepAction) {
			return new VariableCheckStepActionRunner(
					(VariableCheckStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof TaskStepAction) {
			return new TaskStepActionRunner(
					(TaskStepAction) stepAction, jobRequest, jobLogWriter);
		} else if (stepAction instanceof ApprovalStepAction) {
			return new ApprovalStepActionRunner(
					(ApprovalStepAction) stepAction, jobRequest, jobLogWriter);
		}
		// Returned for any action type not listed above. A null stepAction also reaches this line,
		// since instanceof is false for null.
		return null;
	}
}
