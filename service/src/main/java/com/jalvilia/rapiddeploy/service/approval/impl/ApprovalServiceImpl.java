/*
 * Stores and resolves approval requests for three subjects: deployment jobs, pipeline approval
 * steps and pending environment configuration changes. Each Approval points back to its subject
 * through a string refId plus an ApprovalType, so every lookup passes String.valueOf of the job or
 * change id together with the type. An Approval carries ApprovalDecisions tied to security groups,
 * and approve or reject changes the first still-requested decision whose group the acting user
 * belongs to, then saves just that decision. Emails go out through EmailService when a request is
 * stored and when a decision settles it, and a configuration change is applied only after its
 * approval stops waiting.
 */
package com.jalvilia.rapiddeploy.service.approval.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.approval.ConfigurationApproval;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.approval.PipelineApproval;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalDecisionRepository;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;
import com.jalvilia.rapiddeploy.repository.security.SecurityRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.validation.TargetService;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService
 *
 */
@Named("approvalService")
public class ApprovalServiceImpl extends AbstractLazyModelService<Approval> implements ApprovalService {

	private static final Log log = LogFactory.getLog(ApprovalServiceImpl.class);

	@Inject
	private EmailService emailService;

	@Inject
	private ApprovalRepository approvalRepository;

	/**
	 * Approve and reject save the changed ApprovalDecision through this repository; the parent
	 * Approval is not saved again on those paths.
	 */
	@Inject
	private ApprovalDecisionRepository approvalDecisionRepository;

	@Inject
	private UserService userService;

	@Inject
	private GroupService groupService;

	/**
	 * Holds the pending configuration changes; a configuration approval stores String.valueOf of a
	 * change's id as its refId, which is how the two are matched again.
	 */
	@Inject
	private EnvConfigPendingChangeRepository envConfigPendingChangeRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private ProjectService projectService;

	@Inject
	private TargetService targetService;

	@Inject
	private SecurityRepository securityRepository;

	@Inject
	private JobService jobService;

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#loadRequest(com.jalvilia.rapiddeploy.domain.approval.Approval)
	 */
	@Override
	public JobRequest loadRequest(Approval approval) {
		try {
			// The approval's refId holds the job id as text, so it is parsed back to an Integer. A
			// job that no longer exists gives null instead of an exception. A refId that is not a
			// number makes Integer.valueOf throw NumberFormatException, which is not caught here.
			return jobService.loadManagedRequest(Integer.valueOf(approval.getRefId()));

		} catch (EmptyResultDataAccessException e) {
            // do nothing
		}

		return null;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#requestApproval(com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest)
	 */
	@Override
	public Approval requestApproval(DeploymentJobRequest jobRequest) throws ApprovalException {

		try {
			// The requester is loaded with the flag false, unlike the approver lookups that pass
			// true. An unknown user name raises UsernameNotFoundException, which is rewrapped as
			// ApprovalException at the end of the method.
			UserDetail requester = userService.loadUserDetailByUsername(jobRequest.getUserName(), false);
			EnvType envType = securityRepository.loadEnvType(jobRequest.getEnvTypeName());
			// A deployment approval needs at least one deployment approval group on the job's
			// environment type; with none, the request is refused before anything is stored or
			// emailed.
			if (CollectionUtils.isEmpty(envType.getDeploymentApprovalGroups())) {
				throw new ApprovalException("Invalid deployment approval request, there are no approval groups for Environment [" + jobRequest.getEnvTypeName() + "].");
			}

			// The job id becomes the approval's reference, and the EnvType that was just loaded is
			// passed in together with the project, node, environment, application and version
			// taken from the job.
			Approval approval = DeploymentApproval.createApprovalRequest(requester,
					jobRequest.getNote(), 
					envType,
					jobRequest.getId(), 
					jobRequest.getProjectName(), 
					jobRequest.getNodeName(), 
					jobRequest.getEnvironmentName(), 
					jobRequest.getApplicationName(), 
					jobRequest.getVersion());

			if (log.isDebugEnabled()) {
				log.debug(approval.toString());
			}
			// The insert comes before the notification, so an email is only sent for an approval
			// that was stored; if the insert throws, no email goes out.
			approvalRepository.insert(approval);
			emailService.notifyApprovalRequest(approval);
			return approval;

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException("Requester user [" + jobRequest.getUserName() + "] was not found.", e);
		} 
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#
	 *      requestApproval(com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction,
	 *      com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest)
	 */
	@Override
	public Approval requestApproval(ApprovalStepAction approvalStepAction, PipelineJobRequest jobRequest)
			throws ApprovalException {
		try {
			UserDetail requester = userService.loadUserDetailByUsername(jobRequest.getUserName(), false);
			// The pipeline step names one security group. That group must have at least one user,
			// because approve and reject only act for users who belong to the group of a requested
			// decision.
			Group securityGroup = groupService.loadGroupByName(approvalStepAction.getSecurityGroupName(), true);
			if (CollectionUtils.isEmpty(securityGroup.getUsers())) {
				throw new ApprovalException("Invalid pipeline approval request, there is no users in Group [" + approvalStepAction.getSecurityGroupName() + "].");
			}
			// The fixed text "Pipeline Step" and the step's request name are passed with the
			// step's reason, and the job plan name and the step's group name identify what is
			// being approved.
			Approval approval = PipelineApproval.createApprovalRequest(requester,
					approvalStepAction.getRequestReason(),
					"Pipeline Step",
					approvalStepAction.getRequestName(),
					jobRequest.getId(),
					jobRequest.getJobPlanName(),
					approvalStepAction.getSecurityGroupName());

			if (log.isDebugEnabled()) {
				log.debug(approval.toString());
			}
			approvalRepository.insert(approval);
			emailService.notifyApprovalRequest(approval);

			return approval;
		} catch (UsernameNotFoundException e) {
			throw new ApprovalException("Requester user [" + jobRequest.getUserName() + "] was not found.", e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#loadApproval(java.lang.Long)
	 */
	@Override
	public Approval loadApproval(Long id) {
		return approvalRepository.findById(id);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#loadApproval(com.jalvilia.rapiddeploy.domain.job.JobRequest)
	 */
	@Override
	public Approval loadApproval(JobRequest jobRequest) {
		try {
			// Only the two job request subclasses map to an approval type; any other JobRequest
			// returns null without a query. A missing approval also gives null, so
			// cancelApprovalRequest and isUserDeploymentApprover treat null as having no approval.
			ApprovalType type = null;
			if (jobRequest instanceof DeploymentJobRequest) {
				type = ApprovalType.deployment;
			} else if (jobRequest instanceof PipelineJobRequest) {
				type = ApprovalType.pipeline;
			}

			if (type == null) {
				return null;
			}
			return approvalRepository.findByRefIdAndType(String.valueOf(jobRequest.getId()), type, true);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#approve(String,
	 *      com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest,
	 *      java.lang.String)
	 */
	@Override
	public Approval approve(String userName, DeploymentJobRequest jobRequest, String reason) throws ApprovalException {
		// The public overloads only fix the ApprovalType; the private approve below does the work
		// for both job kinds.
		return approve(userName, jobRequest, reason, ApprovalType.deployment);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#approve(String,
	 *      com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest,
	 *      java.lang.String)
	 */
	@Override
	public Approval approve(String userName, PipelineJobRequest jobRequest, String reason) throws ApprovalException {
		return approve(userName, jobRequest, reason, ApprovalType.pipeline);
	}

	private Approval approve(String userName, JobRequest jobRequest, String reason, ApprovalType approvalType)
			throws ApprovalException {
		try {
			// When no approval matches the job id and type, the lookup throws
			// EmptyResultDataAccessException, which is caught below and reported as
			// ApprovalException.
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(jobRequest.getId()), approvalType, true);

			// A rejection blocks any later approval. The check runs before the approver is loaded,
			// so a rejected approval gives this message even for an unknown user name.
			if (approval.isRejected()) {
				throw new ApprovalException("Rejected job CANNOT be approved.");
			}
			UserDetail approver = userService.loadUserDetailByUsername(userName, true);

			/*
			 * Check at least one of the approver groups. Just approve the first one
			 */
			groups:
			for (Group group : approver.getGroups()) {
				// The labelled break on a match leaves both loops, so one call approves at most
				// one decision even when the user belongs to several requested groups. The search
				// follows the order of the approver's groups: with requested decisions for ops and
				// qa and an approver in groups [qa, ops], only the qa decision is approved and ops
				// stays requested.
				for (ApprovalDecision decision : approval.getApprovalDecisions()) {
					// Only decisions still in the requested state are touched, so a decision that
					// another user has already made is never overwritten.
					if (decision.isRequested() && decision.getGroupName().equals(group.getName())) {
						decision.approve(approver, reason);
						approvalDecisionRepository.save(decision);
						break groups;
					}
				}
			}

			// The decision email is sent only when isWaitingForApproval reports false after this
			// call, so the approval is returned without an email while it is still waiting.
			if (!approval.isWaitingForApproval()) {
				emailService.notifyApprovalDecision(approval);
			}
			return approval;

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException(
					"Approver user [" + userName + "] was not found for job ID [" + jobRequest.getId() + "]", e);
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for job ID [" + jobRequest.getId() + "]", e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#reject(String,
	 *      com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest,
	 *      java.lang.String)
	 */
	@Override
	public Approval reject(String userName, DeploymentJobRequest jobRequest, String reason) throws ApprovalException {
		// Same pattern as approve: the public overloads only choose the ApprovalType for the
		// shared private reject.
		return reject(userName, jobRequest, reason, ApprovalType.deployment);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#reject(String,
	 *      com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest,
	 *      java.lang.String)
	 */
	@Override
	public Approval reject(String userName, PipelineJobRequest jobRequest, String reason) throws ApprovalException {
		return reject(userName, jobRequest, reason, ApprovalType.pipeline);
	}

	private Approval reject(String userName, JobRequest jobRequest, String reason, ApprovalType approvalType) throws ApprovalException {
		try {
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(jobRequest.getId()), approvalType, true);
			// This mirrors the check in approve: an approval that is already approved can no
			// longer be rejected.
			if (approval.isApproved()) {
				throw new ApprovalException("Approved job CANNOT be rejected.");
			}
			UserDetail approver = userService.loadUserDetailByUsername(userName, true);

			/*
			 * Check at least one of the approver groups. Just reject the first one.
			 */
			for (Group group : approver.getGroups()) {
				// Unlike approve, a match here saves the decision, sends the email and returns at
				// once. The return stands in for the labelled break, so one rejecting decision is
				// recorded per call.
				for (ApprovalDecision decision : approval.getApprovalDecisions()) {
					if (decision.isRequested() && decision.getGroupName().equals(group.getName())) {
						decision.reject(approver, reason);
						approvalDecisionRepository.save(decision);
						emailService.notifyApprovalDecision(approval);

						return approval;
					}
				}
			}

			// When the user belongs to none of the requested groups, the approval comes back
			// unchanged and no email is sent.
			return approval;

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException(
					"Approver user [" + userName + "] was not found for job ID [" + jobRequest.getId() + "]", e);
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for job ID [" + jobRequest.getId() + "]", e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#cancelApprovalRequest(String,
	 *      com.jalvilia.rapiddeploy.domain.job.JobRequest)
	 */
	@Override
	public List<Message> cancelApprovalRequest(String userName, JobRequest jobRequest) throws ApprovalException {
		List<Message> msgs = new ArrayList<>();
		// An unfinished job is cancelled through JobService, whose messages are passed back, and
		// this method deletes no approval on that path.
		if (!jobRequest.getStatus().isFinished()) {
			msgs.addAll(jobService.cancelJob(userName, jobRequest.getId()));
		} else {
			/*
			 * Job request is finished, remove related approval only if it
			 * still waits for approval.
			 */
			Approval approval = loadApproval(jobRequest);
			// A finished job has nothing left to cancel, so only an approval still waiting for
			// decisions is removed; a settled approval is kept.
			if (approval != null && approval.isWaitingForApproval()) {
				deleteApprovalRequest(approval);
			}
		}
		return msgs;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#deleteApprovalRequest(com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest)
	 */
	@Override
	public void deleteApprovalRequest(DeploymentJobRequest jobRequest) throws ApprovalException {
		deleteApprovalRequest(jobRequest, ApprovalType.deployment);
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#deleteApprovalRequest(com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest)
	 */
	@Override
	public void deleteApprovalRequest(PipelineJobRequest jobRequest) throws ApprovalException {
		deleteApprovalRequest(jobRequest, ApprovalType.pipeline);
	}

	private void deleteApprovalRequest(JobRequest jobRequest, ApprovalType approvalType) throws ApprovalException {
		try {
			// Unlike cancelApprovalRequest, a missing approval is an error here. An approval that
			// is no longer waiting is left in place without any error.
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(jobRequest.getId()), approvalType, true);
			if (approval.isWaitingForApproval()) {
				deleteApprovalRequest(approval);
			}
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for deployment job ID [" + jobRequest.getId() + "]", e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#isUserDeploymentApprover(com.jalvilia.rapiddeploy.domain.security.UserDetail, com.jalvilia.rapiddeploy.domain.job.JobRequest)
	 */
	@Override
	public boolean isUserDeploymentApprover(UserDetail user, JobRequest jobRequest) throws ApprovalException {

		Approval approval = loadApproval(jobRequest);
		if (approval != null) {
			// The set holds the groups allowed to approve this kind of request. For deployments,
			// these are the deployment approval groups of the job's environment type, loaded with
			// the current user's security. For pipelines, it is the single group named in the
			// PipelineApproval. Any other request type leaves the set empty, so the result is
			// false.
			Set<String> securityGroupNames = new HashSet<>();
			List<String> pendingGroupNames = getPendingApprovalGroups(approval);
			if (jobRequest instanceof DeploymentJobRequest) {
				EnvType envType = securityRepository.loadEnvType(getCurrentUserSecurity(), ((DeploymentJobRequest) jobRequest).getEnvTypeName());
				securityGroupNames.addAll(envType.getDeploymentApprovalGroups());
			} else if (jobRequest instanceof PipelineJobRequest) {
				if (approval instanceof PipelineApproval) {
					securityGroupNames.add(((PipelineApproval) approval).getGroupName());
				}
			}

			/*
			 * Does user have at least one of the pending approval groups connected to EnvType
			 */
			for (Group group : user.getGroups()) {
				// A group counts only if it is both allowed and still pending. With allowed {ops,
				// qa}, pending {qa} and a user in {dev, qa}, dev fails the first test and qa
				// passes both, so the result is true; had qa already decided, it would be false.
				if (securityGroupNames.contains(group.getName())) {
					if (pendingGroupNames.contains(group.getName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @see ApprovalService#findPendingChangesByProjectName(String)
	 */
	@Override
	public List<EnvConfigPendingChange> findPendingChangesByProjectName(String name) {
		return envConfigPendingChangeRepository.findByProjectName(name);
	}

	/**
	 * @see ApprovalService#loadPendingChange(com.jalvilia.rapiddeploy.domain.approval.Approval)
	 */
	@Override
	public EnvConfigPendingChange loadPendingChange(Approval approval) {
		EnvConfigPendingChange change = null;
		// Only configuration approvals refer to a pending change, so a null approval or any other
		// type returns null without a query; the refId is passed to the lookup as it is, not
		// parsed.
		if (approval != null && approval.getApprovalType().equals(ApprovalType.configuration)) {
			change = envConfigPendingChangeRepository.findById(approval.getRefId(), true);
		}

		return change;
	}

	/**
	 * @see ApprovalService#requestApproval(com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange, String)
	 */
	@Override
	public List<Approval> requestApproval(EnvConfigPendingChange change, String requesterName) throws ApprovalException {
		try {
			List<Approval> approvalRequests = new ArrayList<>();

			// A change without an environment, or with a type other than EDIT or PROMOTE, yields
			// an empty list, and nothing is inserted or emailed.
			if (change.getEnvironment() != null) {
				if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.EDIT)) {
					approvalRequests.add(requestEdition(change, requesterName));
				} else if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
					approvalRequests.addAll(requestPromotion(change, requesterName));
				}
			}
			// Approvals are inserted and announced only after all of them have been built, so a
			// failure while building any promotion split stops before any approval is stored.
			for (Approval approval : approvalRequests) {
				approvalRepository.insert(approval);
				emailService.notifyApprovalRequest(approval);
			}
			return approvalRequests;

		} catch (ApprovalException e) {
			throw e;
		} catch (Exception e) {
            log.error(e.getMessage(), e);
			throw new ApprovalException(e.getMessage(), e);
		}
	}

	private Approval requestEdition(EnvConfigPendingChange change, String requesterName) throws ClassNotFoundException, ApprovalException {
		// The change keeps its configuration as XML together with the name of the class to read it
		// into. Class.forName resolves that name, and the result is cast to TargetChangeRequest,
		// whose change-log lines become the approval text. The env type comes from the change's
		// own environment.
		String changeLog = createEditChangeLog(
				(TargetChangeRequest)XMLFileToObjectReader.xmlToObject(Class.forName(change.getEnvironmentClass()), change.getEnvironmentConfiguration()));
		return requestChange(change, requesterName, changeLog, change.getEnvironment().getEnvTypeName());
	}

	/*
	 * Splits the promotion into one approval request per environment type of the selected targets.
	 */
	private List<Approval> requestPromotion(EnvConfigPendingChange change, String requesterName) throws ClassNotFoundException, ApprovalException {
		List<Approval> approvalRequests = new ArrayList<>();

		PromoteEnvironmentConfig config = XMLFileToObjectReader.xmlToObject(PromoteEnvironmentConfig.class, change.getEnvironmentConfiguration());
		// A promotion can target environments of several types, each with its own configuration
		// approval groups, so configsMap groups the selected targets by env type. Each map value
		// is a DeepCopy of the whole config whose target list starts empty and collects only that
		// type's entries.
		if (config.getSelectedEnvList() != null) {
			Map<String, PromoteEnvironmentConfig> configsMap  = new HashMap<>();
			for (String env : config.getSelectedEnvList()) {
				// Each selected entry is split by NodeFileReader.parseNodes. Entries with two
				// parts or fewer are skipped and end up in no approval; otherwise the second part
				// is passed as the environment name and the first as the server name.
				List<String> splits = NodeFileReader.parseNodes(env);
				if (splits.size() > 2) {
					Environment environment = environmentRepository.findEnvironmentByNameAndServerName(splits.get(1), splits.get(0), false);
					PromoteEnvironmentConfig envConfig = configsMap.get(environment.getEnvTypeName());
					if (envConfig == null) {
						envConfig = DeepCopy.copy(config);
						envConfig.setSelectedEnvList(new String[0]);
						configsMap.put(environment.getEnvTypeName(), envConfig);
					}
					// The target list is an array, so for each entry it is copied into a list,
					// extended and turned back into an array. For example, entries A and C of type
					// prod and B of type test give prod with [A, C] and test with [B], and so two
					// approvals.
					List<String> envList = new ArrayList<> (Arrays.asList(envConfig.getSelectedEnvList()));
					envList.add(env);
					envConfig.setSelectedEnvList(envList.toArray(new String[envList.size()]));
				}
			}
			
			// This loop makes one approval per env type. Each gets its own DeepCopy of the pending
			// change, with the narrowed config written back as XML and a change log naming only
			// that type's targets. Because configsMap is a HashMap, the order of the returned
			// approvals is not defined.
			for (Map.Entry<String, PromoteEnvironmentConfig> entry : configsMap.entrySet()) {
				EnvConfigPendingChange envChange = DeepCopy.copy(change);
				PromoteEnvironmentConfig envConfig = entry.getValue();
				String changeLog = createPromoteChangeLog(envConfig);
				envChange.setEnvironmentConfiguration(ObjectToXMLFileWriter.objectToXml(envConfig));
				approvalRequests.add(requestChange(envChange, requesterName, changeLog, entry.getKey()));
			}
		}

		return approvalRequests;
	}

	private Approval requestChange(EnvConfigPendingChange change, String requesterName, String changeLog, String envTypeName)
			throws ApprovalException {
		try {
			// Configuration approvals use the env type's configuration approval groups, not the
			// deployment groups used for jobs; with none, the change is refused before it is
			// stored.
			EnvType envType = securityRepository.loadEnvType(envTypeName);

			UserDetail requester = userService.loadUserDetailByUsername(requesterName, false);
			if (CollectionUtils.isEmpty(envType.getConfigurationApprovalGroups())) {
				throw new ApprovalException("Invalid configuration approval request, there are no approval groups for Environment [" + envTypeName + "].");
			}
			// The pending change is inserted before its id is read for the approval, so the
			// approval's reference is taken from the stored change. The Approval itself is not
			// inserted here; requestApproval inserts it once every request is built.
			envConfigPendingChangeRepository.insert(change);

			Approval approval = ConfigurationApproval.createApprovalRequest(requester,
					change.getNote(), 
					envType,
					change.getId(), 
					change.getProject().getName(),
					change.getEnvironment().getHostname(), 
					change.getEnvironment().getName(),
					change.getDeploymentComponent().getSelectableNodeName(),
					changeLog);

			return approval;

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException("Requester user [" + requesterName + "] was not found.", e);
		} 
	}

	/**
	 * @see ApprovalService#loadApproval(com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange)
	 */
	@Override
	public Approval loadApproval(EnvConfigPendingChange change) {
		try {
			// When no configuration approval refers to this change, the lookup throws and the
			// method returns null instead.
			return approvalRepository.findByRefIdAndType(String.valueOf(change.getId()), ApprovalType.configuration, true);

		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	private String createEditChangeLog(TargetChangeRequest changeRequest) {
		// For example, a change log of ["a", "b"] gives "Target Configuration Change:\na\nb\n",
		// and an empty log gives just the heading line.
		StringBuilder sb = new StringBuilder("Target Configuration Change:\n");
		for (String changeLine : changeRequest.getChangeLog()) {
			sb.append(changeLine).append("\n");
		}
		return sb.toString();
	}

	private String createPromoteChangeLog(PromoteEnvironmentConfig promoteEnvironmentConfig) {
		// Each section is written only when its array is non-empty, so a promotion with only
		// targets selected gives the heading, then "Selected Targets" and one line per target.
		// Dictionary entries show each property's raw value.
		StringBuilder sb = new StringBuilder("Target Promotion:\n");
		if (!ArrayUtils.isEmpty(promoteEnvironmentConfig.getSelectedDataDictionaryList())) {
			sb.append("Data Dictionary\n");
			for (EnvironmentProperty property: promoteEnvironmentConfig.getSelectedDataDictionaryList()) {
				sb.append("Key: ").append(property.getKey()).append(" Value: ").append(property.getRawValue()).append("\n");
			}
		}
		if (!ArrayUtils.isEmpty(promoteEnvironmentConfig.getSelectedResourcesList())) {
			sb.append("Selected Resources\n");
			for (Resource resource : promoteEnvironmentConfig.getSelectedResourcesList()) {
				sb.append("Name: ").append(resource.getName()).append(" Type: ").append(resource.getResourceType()).append("\n");
			}
		}
		if (!ArrayUtils.isEmpty(promoteEnvironmentConfig.getSelectedEnvList())) {
			sb.append("Selected Targets\n");
			for (String env: promoteEnvironmentConfig.getSelectedEnvList()) {
				sb.append(env).append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * @see ApprovalService#deleteApprovalRequest(com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange)
	 */
	@Override
	public void deleteApprovalRequest(EnvConfigPendingChange change) throws ApprovalException {
		try {
			// The pending change is deleted first; its approval is then looked up and removed
			// through deleteApprovalRequest(Approval), whatever state the approval is in. A
			// missing approval, or any other failure, becomes an ApprovalException.
			envConfigPendingChangeRepository.deleteById(change.getId());
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(change.getId()), ApprovalType.configuration, false);
			deleteApprovalRequest(approval);

		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for configuration change ID [" + change.getId() + "]", e);
		} catch (Exception e) {
			throw new ApprovalException(e.getMessage(), e);
		}
	}

	/**
	 * @see ApprovalService#approve(String, EnvConfigPendingChange, TargetChangeRequest, String)
	 */
	@Override
	public void approve(String userName, EnvConfigPendingChange change, TargetChangeRequest request, String reason)
			throws ApprovalException {
		// The private approve records at most one decision. The configuration is applied only once
		// isWaitingForApproval is false; otherwise the method ends with just that decision saved.
		Approval approval = approve(userName, change, reason);
		if (!approval.isWaitingForApproval()) {
			// On the final approval, the pending change is deleted, the project's resource file is
			// updated, and the target's data dictionary is saved under a name built from the
			// request's server, environment and application names. If the dictionary save throws,
			// the error is wrapped in ApprovalException and the decision email is skipped, with
			// the pending change already deleted.
			envConfigPendingChangeRepository.deleteById(change.getId());
			Project project = request.getProject();
			projectService.updateResourceFile(project);
			try {
				targetService.saveTargetDataDictionary(
						ProjectFilesHelper.constructTargetName(request.getServerName(), request.getEnvironmentName(), request.getApplicationName()),
						project,
						request.getDataDictionaryProperties()
				);

			} catch (Exception e) {
				throw new ApprovalException(e.getMessage(), e);
			}
			emailService.notifyApprovalDecision(approval);
		}
	}

	/**
	 * @see ApprovalService#approve(String, com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange, com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig, String)
	 */
	@Override
	public List<Message> approve(String userName, EnvConfigPendingChange change, PromoteEnvironmentConfig pec, String reason)
			throws ApprovalException {
		List<Message> msgs = new ArrayList<>();

		// Same pattern as the TargetChangeRequest variant: TargetService carries out the promotion
		// only after the approval stops waiting, and its messages are returned; while decisions
		// are still pending, the list stays empty.
		Approval approval = approve(userName, change, reason);
		if (!approval.isWaitingForApproval()) {
			envConfigPendingChangeRepository.deleteById(change.getId());
			msgs.addAll(targetService.promoteChanges(pec));
			emailService.notifyApprovalDecision(approval);
		}
		return msgs;
	}

	/**
	 * @param userName
	 * @param change the pending target environment changes
	 * @param reason
	 * @return
	 * @throws ApprovalException
	 */
	private Approval approve(String userName, EnvConfigPendingChange change, String reason) throws ApprovalException {
		try {
			// Unlike the job approve, this helper sends no email. Its public callers send the
			// email after applying the change, so the notification follows the applied
			// configuration.
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(change.getId()), ApprovalType.configuration, true);

			if (approval.isRejected()) {
				throw new ApprovalException("Rejected change CANNOT be approved.");
			}
			UserDetail approver = userService.loadUserDetailByUsername(userName, true);

			/*
			 * Check at least one of the approver groups. Just approve the first one
			 */
			for (Group group : approver.getGroups()) {
				for (ApprovalDecision decision : approval.getApprovalDecisions()) {
					// The first requested decision that matches one of the approver's groups is
					// approved and the method returns at once, so at most one decision changes per
					// call. With no match, the approval comes back unchanged for the caller to
					// check.
					if (decision.isRequested() && decision.getGroupName().equals(group.getName())) {
						decision.approve(approver, reason);
						approvalDecisionRepository.save(decision);
						return approval;
					}
				}
			}

			/*
			 * Use returned approval object to verify if it has to be deleted
			 */
			return approval;

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException(
					"Approver user [" + userName + "] was not found for for configuration change ID [" + change.getId() + "]", e);
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for configuration change ID [" + change.getId() + "]", e);
		}
	}

	/**
	 * @see ApprovalService#reject(String, EnvConfigPendingChange, String)
	 */
	@Override
	public void reject(String userName, EnvConfigPendingChange change, String reason) throws ApprovalException {
		try {
			Approval approval = approvalRepository.findByRefIdAndType(String.valueOf(change.getId()), ApprovalType.configuration, true);
			if (approval.isApproved()) {
				throw new ApprovalException("Approved change CANNOT be rejected.");
			}
			UserDetail approver = userService.loadUserDetailByUsername(userName, true);

			/*
			 * Check at least one of the approver groups. Just reject the first one.
			 */
			for (Group group : approver.getGroups()) {
				for (ApprovalDecision decision : approval.getApprovalDecisions()) {
					// A single rejecting group is enough: the decision is saved and the pending
					// change is deleted at once, while the approval record itself is kept. If the
					// user matches no requested group, nothing changes and no exception is thrown.
					if (decision.isRequested() && decision.getGroupName().equals(group.getName())) {
						decision.reject(approver, reason);
						approvalDecisionRepository.save(decision);
						envConfigPendingChangeRepository.deleteById(change.getId());
						emailService.notifyApprovalDecision(approval);
						return;
					}
				}
			}

		} catch (UsernameNotFoundException e) {
			throw new ApprovalException(
					"Approver user [" + userName + "] was not found for for configuration change ID [" + change.getId() + "]", e);
		} catch (EmptyResultDataAccessException e) {
			throw new ApprovalException("Approval entity was not found for configuration change ID [" + change.getId() + "]", e);
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#isUserConfigurationChangeApprover(com.jalvilia.rapiddeploy.domain.security.UserDetail, com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange)
	 */
	@Override
	public boolean isUserConfigurationChangeApprover(UserDetail user, EnvConfigPendingChange change)
			throws ApprovalException {

		// EnvType.DEFAULT stays in use when no env type can be found: a promotion with no selected
		// targets, or whose first target splits into two parts or fewer.
		EnvType envType = EnvType.DEFAULT;
		if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
			PromoteEnvironmentConfig config = XMLFileToObjectReader.xmlToObject(
					PromoteEnvironmentConfig.class,
					change.getEnvironmentConfiguration());
			if (config.getSelectedEnvList() != null && config.getSelectedEnvList().length > 0) {
				// Only the first selected target decides the env type. Promotion changes built by
				// requestPromotion hold targets of a single env type, so for them the first target
				// stands for all.
				String env = config.getSelectedEnvList()[0];
				List<String> splits = NodeFileReader.parseNodes(env);
				if (splits.size() > 2) {
					Environment environment = environmentRepository.findEnvironmentByNameAndServerName(splits.get(1), splits.get(0), false);
					envType = securityRepository.loadEnvType(getCurrentUserSecurity(), environment.getEnvTypeName());
				}
			}
		} else {
			envType = securityRepository.loadEnvType(getCurrentUserSecurity(), change.getEnvironment().getEnvTypeName());
		}

		// The approval already attached to the change is used when present, which saves a lookup.
		// If none exists, the pending groups are empty and the result is false.
		Approval approval = change.getApproval() != null ? change.getApproval() : loadApproval(change);
		List<String> pendingGroupNames = getPendingApprovalGroups(approval);

		/*
		 * Does user have at least one of the pending approval groups connected to EnvType
		 */
		for (Group group : user.getGroups()) {
			// The user needs a group that is both among the env type's configuration approval
			// groups and still pending on this approval.
			if (envType.getConfigurationApprovalGroups().contains(group.getName())) {
				if (pendingGroupNames.contains(group.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#getPendingApprovalGroups(com.jalvilia.rapiddeploy.domain.approval.Approval)
	 */
	@Override
	public List<String> getPendingApprovalGroups(Approval approval) {
		// Collects the group names of decisions still in the requested state, in decision order
		// and keeping duplicates. A null approval, or one without decisions, gives an empty list,
		// never null.
		List<String> groupNames = new ArrayList<>();
		if (approval != null && CollectionUtils.isNotEmpty(approval.getApprovalDecisions())) {
			for (ApprovalDecision decision : approval.getApprovalDecisions()) {
				if (decision.isRequested()) {
					groupNames.add(decision.getGroupName());
				}
			}
		}
		return groupNames;
	}

	/**
	 * @see ApprovalService#deleteApprovalRequest(com.jalvilia.rapiddeploy.domain.approval.Approval)
	 */
	@Override
	public void deleteApprovalRequest(Approval approval) {
		// A null approval, or one with no id, is ignored, so callers can pass the result of a
		// lookup that found nothing.
		if (approval != null && approval.getId() != null) {
			approvalRepository.deleteById(approval.getId());
		}
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.AbstractLazyModelService#getEntityRepository()
	 */
	@Override
	protected JpaBase<Approval> getEntityRepository() {
		// The raw cast hands the approval repository to the base class as the JpaBase it expects.
		return (JpaBase) approvalRepository;
	}

	/**
	 * @see com.jalvilia.rapiddeploy.service.approval.ApprovalService#hasCurrentUserPendingApprovals()
	 */
	@Override
	public boolean hasCurrentUserPendingApprovals() {
		// True when countPendingDecisions finds at least one pending decision for any of the
		// current user's groups; a count of zero means there is nothing for the user to act on.
		return approvalDecisionRepository.countPendingDecisions(loadCurrentUser().getGroups()) > 0;
	}
}
