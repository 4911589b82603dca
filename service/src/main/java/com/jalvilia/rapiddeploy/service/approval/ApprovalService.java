/*
 * Declares the approval workflow for three kinds of request: deployment job requests, pipeline job
 * requests raised by an approval step, and pending environment configuration changes. Each kind
 * can be requested, approved, rejected and deleted, and lookups map a request to its Approval and
 * an Approval back to its request. Methods marked REQUIRED run in a transaction and start one if
 * none exists. The rest, such as the loads and approver checks, only join a transaction the caller
 * already has.
 */
package com.jalvilia.rapiddeploy.service.approval;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface ApprovalService extends RapidDeployService, LazyModelService<Approval> {

	@Transactional(propagation = Propagation.REQUIRED)
	Approval requestApproval(DeploymentJobRequest jobRequest) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	Approval requestApproval(ApprovalStepAction action, PipelineJobRequest pipelineJobRequest) throws ApprovalException;

	Approval loadApproval(Long approvalId);

	Approval loadApproval(JobRequest jobRequest);

	JobRequest loadRequest(Approval approval);

	@Transactional(propagation = Propagation.REQUIRED)
	Approval approve(String approvalComment, DeploymentJobRequest jobRequest, String userName) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	Approval approve(String approvalComment, PipelineJobRequest jobRequest, String userName) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	Approval reject(String rejectComment, DeploymentJobRequest jobRequest, String userName) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	Approval reject(String rejectComment, PipelineJobRequest jobRequest, String userName) throws ApprovalException;

	// Unlike reject, cancelling accepts any JobRequest and returns messages for the caller rather
	// than the updated Approval.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> cancelApprovalRequest(String cancelComment, JobRequest jobRequest) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	void deleteApprovalRequest(DeploymentJobRequest jobRequest) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	void deleteApprovalRequest(PipelineJobRequest pipelineJobRequest) throws ApprovalException;

	boolean isUserDeploymentApprover(UserDetail user, JobRequest jobRequest) throws ApprovalException;

	List<EnvConfigPendingChange> findPendingChangesByProjectName(String projectName);

	EnvConfigPendingChange loadPendingChange(Approval approval);

	// Returns a list, unlike the job-request overloads, so one pending change can yield several
	// Approval records.
	@Transactional(propagation = Propagation.REQUIRED)
	List<Approval> requestApproval(EnvConfigPendingChange envConfigPendingChange, String userName)
			throws ApprovalException;

	Approval loadApproval(EnvConfigPendingChange pendingChange);

	@Transactional(propagation = Propagation.REQUIRED)
	void deleteApprovalRequest(EnvConfigPendingChange envConfigPendingChange) throws ApprovalException;

	// The two approve overloads for a pending change differ by the object passed with it: the
	// TargetChangeRequest form returns nothing, while the PromoteEnvironmentConfig form returns
	// messages.
	@Transactional(propagation = Propagation.REQUIRED)
	void approve(String approvalComment, EnvConfigPendingChange pendingChange,
			TargetChangeRequest targetChangeRequest, String userName) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	List<Message> approve(String approvalComment, EnvConfigPendingChange pendingChange,
			PromoteEnvironmentConfig promoteEnvironmentConfig, String userName) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	void reject(String rejectComment, EnvConfigPendingChange pendingChange, String userName) throws ApprovalException;

	boolean isUserConfigurationChangeApprover(UserDetail userDetail, EnvConfigPendingChange pendingChange)
			throws ApprovalException;

	List<String> getPendingApprovalGroups(final Approval approval) throws ApprovalException;

	@Transactional(propagation = Propagation.REQUIRED)
	void deleteApprovalRequest(Approval approval);

	boolean hasCurrentUserPendingApprovals();
}
