/*
 * Builds and sends templated notification emails for account creation, approval requests and
 * decisions, finished, halted and timed-out jobs, and user feedback. Each notify method follows
 * the same path: it checks the shared SendMail built at startup, collects recipient addresses into
 * a set, fills a model map with globalConfig, the domain object and a title, then passes
 * recipients, subject, a template path and the model to sendEmailTemplate. Recipients come either
 * from the users of approval groups loaded through GroupService, or from usernames resolved
 * through UserService by addUserEmailAddress. No Exception escapes a public method: a null
 * SendMail or any failure becomes a WARNING message in the returned list, and a send adds an INFO
 * message. sendFeedback builds its own SendMail from feedback properties on each call instead of
 * using the shared one.
 */
package com.jalvilia.rapiddeploy.service.email.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered under the name emailService; apart from the injected services, the only state shared
 * between calls is sendMail, set once in init.
 */
@Named("emailService")
public class EmailServiceImpl extends AbstractService implements EmailService {

	@Inject
	private GlobalConfig globalConfig;
	
	@Inject
	private GroupService groupService;
	
	@Inject
	private UserService userService;
	
	@Inject
	private ApprovalService approvalService;
	
	/**
	 * Every notify method treats null here as mail not configured and returns a WARNING instead of
	 * sending, so new notify methods need the same check.
	 */
	private SendMail sendMail;
	
	private static final Log log = LogFactory.getLog(EmailServiceImpl.class);
	
	/**
	 * Runs after injection, so globalConfig is already set when createInstance reads it; sendMail
	 * is created once for the life of the bean.
	 */
	@PostConstruct
	private void init() {
		sendMail = SendMail.createInstance(globalConfig);
	}
	
	@Override
	public List<Message> notifyAccountCreation(UserDetail userDetail, String rawPassword, String encodedPassword) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("user", userDetail);
				model.put("encrypted", encodedPassword);
				model.put("raw", rawPassword);
				String[] toList = new String[] { userDetail.getEmail() };				
				String title = "RapidDeploy: New account created";
				model.put("title", title);
				sendMail.sendEmailTemplate(toList, title, "emailtemplates/registration-confirmation.vm", model);
				if (log.isDebugEnabled()){
					log.debug("A new account email has been sent to the user " + userDetail.getUserAndName() +".");
				}
				msgs.add(new Message(Severity.INFO, "User Created Email Sent", "New user email has been sent to the email: " + userDetail.getEmail()));
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyAccountCreation: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public List<Message> notifyApprovalRequest(Approval approval) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				// A set, so a user who belongs to several approval groups gets one email; for
				// example groups A with alice and bob and B with bob give {alice, bob}. HashSet
				// order is not stable, so the joined names in the log and message may come in any
				// order.
				Set<String> toList = new HashSet<String>();
				for (ApprovalDecision approvalDecision : approval.getApprovalDecisions()) {
					Group group = groupService.loadGroupByName(approvalDecision.getGroupName(), true);
					for(UserDetail user : group.getUsers()){
						toList.add(user.getEmail());
					}
				}
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("approval", approval);
				// The approval type picks the template and subject: deployment and pipeline
				// subjects show the refId, configuration shows the approval id. If the type
				// matches none of the three branches, nothing is sent and the list is returned
				// empty.
				if (ApprovalType.deployment.equals(approval.getApprovalType())) {
					String subject = "RapidDeploy: Project Job Request [" + approval.getRefId() + "] Status [PENDING APPROVAL].";
					model.put("title", subject);
					// Passing an empty set here still calls sendEmailTemplate with an empty array;
					// what SendMail then does is up to SendMail.
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/deployment-approval-request.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this deployent approval request.");
					}
					msgs.add(new Message(Severity.INFO, "Deployment Approval Request", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this deployment execution approval request."));
				} else if (ApprovalType.pipeline.equals(approval.getApprovalType())) {
					String subject = "RapidDeploy: Pipeline Job Request [" + approval.getRefId() + "] Status [PENDING APPROVAL].";
					model.put("title", subject);
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/pipeline-approval-request.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this pipeline approval request.");
					}
					msgs.add(new Message(Severity.INFO, "Pipeline Approval Request", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this pipeline execution approval request."));
				} else if (ApprovalType.configuration.equals(approval.getApprovalType())) {
					String subject = "RapidDeploy: Target Configuration Change Requested: " + approval.getId();
					model.put("title", subject);
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/configuration-change-approval-request.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this configuration change approval request.");
					}
					msgs.add(new Message(Severity.INFO, "Target Configuration Change Approval Request", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this configuration change approval request."));
				}								
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyApprovalRequest: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

	@Override
	public List<Message> notifyApprovalDecision(Approval approval) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				// Recipients are the requester plus each decision's approver, merged in one set so
				// a requester who also approved is mailed once.
				Set<String> toList = new HashSet<String>();
				//Get the user that inititated the request:
				addUserEmailAddress(toList, approval.getRequesterName());
				for (ApprovalDecision approvalDecision : approval.getApprovalDecisions()) {
					addUserEmailAddress(toList, approvalDecision.getApproverName());
				}
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("approval", approval);
				if (ApprovalType.deployment.equals(approval.getApprovalType())) {
					// isApproved selects the wording; for example an approved deployment with
					// refId 7 gets "RapidDeploy: Project Job Request [7] Status [APPROVED].",
					// otherwise the same text with REJECTED.
					String subject = approval.isApproved() ? "RapidDeploy: Project Job Request [" + approval.getRefId() + "] Status [APPROVED]."
							:"RapidDeploy: Project Job Request [" + approval.getRefId() + "] Status [REJECTED].";
					model.put("title", subject);
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/deployment-approval-decision.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this deployment decision.");
					}
					msgs.add(new Message(Severity.INFO, "Deployment Approval Decision", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this deployment execution decision."));
				} else if (ApprovalType.pipeline.equals(approval.getApprovalType())) {
					String subject = approval.isApproved() ? "RapidDeploy: Pipeline Job Request [" + approval.getRefId() + "] Status [APPROVED]."
							:"RapidDeploy: Pipeline Job Request [" + approval.getRefId() + "] Status [REJECTED].";
					model.put("title", subject);
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/pipeline-approval-decision.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this deployment decision.");
					}
					msgs.add(new Message(Severity.INFO, "Pipeline Approval Decision", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this pipeline execution decision."));
				} else if (ApprovalType.configuration.equals(approval.getApprovalType())) {
					String subject = approval.isApproved() ? "RapidDeploy: Target Configuration Change Approved: " + approval.getId()
							:"RapidDeploy: Target Configuration Change Rejected: " + approval.getId();
					model.put("title", subject);
					sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/configuration-change-approval-decision.vm", model);
					if (log.isDebugEnabled()){
						log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this change decision.");
					}
					msgs.add(new Message(Severity.INFO, "Target Configuration Change Approval Decision", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this change decision."));
				}								
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyApprovalDecision: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

	/**
	 * Resolves each username to its user's email and adds it to toList. A null set or a null array
	 * does nothing, but a single null name passed as varargs arrives as an array holding null and
	 * is looked up like any other name. Blank emails are skipped. Any exception from the lookup,
	 * including the NullPointerException thrown if the lookup returns null, is logged as user not
	 * found and the loop goes on to the next name.
	 */
	private void addUserEmailAddress(Set<String> toList, String... usernames) {
		if ((toList != null) && (usernames != null)) {
			for (String username : usernames) {
				try {
					UserDetail user = userService.loadUserDetailByUsername(username, false);
					if (StringUtils.isNotBlank(user.getEmail())) {
						toList.add(user.getEmail());
					}
				} catch (Exception e) {
					log.warn("User not found, Error: " + e.getMessage());
				}
			}
		} 
	}

	@Override
	public List<Message> notifyFinshedJobRequest(JobRequest jobRequest) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				// The link opens the job in the previous-jobs view with a tab chosen by job type:
				// pipeline 0, deployment 1, any other type 2. For example deployment job 42 gives
				// "<base>/ui/secured/job/view-previous-jobs.xhtml?id=42&tabIndex=1".
				StringBuffer jobUrl = new StringBuffer(globalConfig.getEmailRapidDeployUrl())
						.append("/ui/secured/job/view-previous-jobs.xhtml?id=").append(jobRequest.getId());
				// Pipeline is tested before deployment, so the order matters only if a class were
				// both types.
				if (jobRequest instanceof PipelineJobRequest){
					jobUrl.append("&tabIndex=0");
				} else if (jobRequest instanceof DeploymentJobRequest){
					jobUrl.append("&tabIndex=1");
				} else {
					jobUrl.append("&tabIndex=2");
				}
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("jobRequest", jobRequest);
				model.put("jobUrl", jobUrl);
				model.put("jobDescription", jobRequest.getDescription());
				model.put("logFile", jobRequest.getLogfile());
				// A null note becomes an empty string so the template always receives a value.
				model.put("note", jobRequest.getNote() != null ? jobRequest.getNote() : "");
				// Starts false and is set to true below only when an approval is found and its
				// group members are added.
				model.put("isApproval", false);
				Set<String> toList = new HashSet<String>();
				// Approval recipients are used only for jobs that carry both an authorising user
				// name and an auth date. The job's attached approval is used first and
				// approvalService is asked only when none is attached.
				if ((jobRequest.getAuthUserName() != null) && (jobRequest.getAuthDate() != null)) {
					Approval approval = jobRequest.getApproval();
					if (approval == null) {
						approval = approvalService.loadApproval(jobRequest);
					}
					if (approval != null) {
						for (ApprovalDecision approvalDecision : approval.getApprovalDecisions()) {
							Group group = groupService.loadGroupByName(approvalDecision.getGroupName(), true);
							for(UserDetail user : group.getUsers()){
								toList.add(user.getEmail());
							}
						}
						model.put("approval", approval);
						model.put("isApproval", true);
					}
				}
				// Falls back to the job's own user only when no approval group member was
				// collected, which also covers an approval whose groups have no users.
				if (CollectionUtils.isEmpty(toList)) {
					addUserEmailAddress(toList, jobRequest.getUserName());
				}
				// getStatus().name() needs a non-null status; a null status throws, is caught
				// below and turns into a WARNING with no email sent.
				String subject = "RapidDeploy: Job Request [" + jobRequest.getId() + "] Status [" + jobRequest.getStatus().name() + "].";
				model.put("title", subject);
				sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/job-completed.vm", model);
				if (log.isDebugEnabled()){
					log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request.");
				}
				msgs.add(new Message(Severity.INFO, "Job Request Completed", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request."));
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyFinshedJobRequest: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

	@Override
	public List<Message> notifyHaltedJobRequest(JobRequest jobRequest) {
		// The cast makes the varargs parameter itself null rather than an array holding one null,
		// so ArrayUtils.isEmpty is true and the email goes to the job's own user.
		return notifyHaltedJobRequest(jobRequest, null, (String[]) null);
	}

	@Override
	public List<Message> notifyHaltedJobRequest(JobRequest jobRequest, String notificationMessage, String... notificationUserNames) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				// Halted jobs link to the running-jobs list without a job id, unlike finished
				// jobs.
				StringBuffer jobUrl = new StringBuffer(globalConfig.getEmailRapidDeployUrl())
						.append("/ui/secured/job/view-running-jobs.xhtml");
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("jobRequest", jobRequest);
				model.put("jobUrl", jobUrl);
				model.put("jobDescription", jobRequest.getDescription());
				// The template gets a flag telling it whether a non-blank message exists; the
				// message itself is added only when it is non-empty.
				model.put("hasNotificationMessage", StringUtils.isNotBlank(notificationMessage));
				if (StringUtils.isNotEmpty(notificationMessage)) {
					model.put("notificationMessage", notificationMessage);
				}
				Set<String> toList = new HashSet<String>();
				// Explicit usernames replace the job's user instead of being added to it; only an
				// empty or null array falls back to jobRequest.getUserName().
				if (!ArrayUtils.isEmpty(notificationUserNames)) {
					addUserEmailAddress(toList, notificationUserNames);
				} else {
					addUserEmailAddress(toList, jobRequest.getUserName());
				}
				String subject = "RapidDeploy: Job Request [" + jobRequest.getId() + "] is halted (Waiting for manual execution).";
				model.put("title", subject);
				sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/job-halted.vm", model);
				if (log.isDebugEnabled()){
					log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request.");
				}
				msgs.add(new Message(Severity.INFO, "Job Request Halted", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request."));
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyFinshedJobRequest: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

	@Override
	public List<Message> notifyContinueAfterTimedoutJobRequest(JobRequest jobRequest, String... notificationUserNames) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (sendMail != null) {
				StringBuffer jobUrl = new StringBuffer(globalConfig.getEmailRapidDeployUrl())
						.append("/ui/secured/job/view-running-jobs.xhtml");
				Map<String, Object> model = new HashMap<String, Object>();
				model.put("globalConfig", globalConfig);
				model.put("jobRequest", jobRequest);
				model.put("jobUrl", jobUrl);
				model.put("jobDescription", jobRequest.getDescription());
				Set<String> toList = new HashSet<String>();
				// Same recipient rule as for halted jobs: the given usernames if any, otherwise
				// the job's own user.
				if (!ArrayUtils.isEmpty(notificationUserNames)) {
					addUserEmailAddress(toList, notificationUserNames);
				} else {
					addUserEmailAddress(toList, jobRequest.getUserName());
				}
				// Always false here; unlike finished jobs, no approval data is looked up for this
				// email.
				model.put("isApproval", false);
				String subject = "RapidDeploy: Halted Job Request [" + jobRequest.getId() + "] continued normal execution after time out.";
				model.put("title", subject);
				sendMail.sendEmailTemplate(toList.toArray(new String[]{}), subject, "emailtemplates/job-continue-after-timeout.vm", model);
				if (log.isDebugEnabled()){
					log.debug("An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request.");
				}
				msgs.add(new Message(Severity.INFO, "Halted Job Request Timed out", "An email has been sent to the users " + StringUtils.join(toList, ", ") + " of this job request."));
			} else {
				if (log.isDebugEnabled()){
					log.debug("notifyFinshedJobRequest: SendMail object has not been configured, please check application configuration");
				}
				msgs.add(new Message(Severity.WARNING, "Send Email Warning", "SendMail object has not been configured, please check application configuration"));
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

	@Override
	public List<Message> sendFeedback(String name, String email, String type, String description, String url, String version, String userName, String permissions, 
			List<SendMail.Attachment> attachments) {
		List<Message> msgs = new ArrayList<Message>();
		try {
			// A fresh SendMail is built on each call from feedback.* properties, independent of
			// sendMail and globalConfig, so feedback can be sent even when sendMail is null.
			// STARTTLS defaults to false when the property is missing, and the SMTP password is
			// stored encrypted and decrypted here; a failed property read or decryption is caught
			// below as a WARNING.
			SendMail sendEmail = new SendMail(
					PropertyCache.getProperty("feedback.email.sender.address"), 
					PropertyCache.getProperty("feedback.email.smtp.host"), 
					PropertyCache.getProperty("feedback.email.smtp.port"), 
					PropertyUtils.getBoolean("feedback.email.smtp.start.tls", false, PropertyCache.getProperties()),
					url,
					PropertyCache.getProperty("feedback.email.smtp.username"), 
					EncryptionUtils.decryptValue(PropertyCache.getProperty("feedback.email.smtp.password"))
			);
			String subject = "[Confidential] RapidDeploy User Feedback";
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("title", subject);
			model.put("name", name);
			model.put("email", email);
			model.put("type", type);
			model.put("description", description);
			model.put("url", url);
			model.put("version", version);
			model.put("userName", userName);
			model.put("permissions", permissions);
			// Goes to the single address in feedback.email.to.address, with the caller's
			// attachments passed through to SendMail.
			sendEmail.sendEmailTemplate(
					new String[]{PropertyCache.getProperty("feedback.email.to.address")}, 
					subject, 
					"emailtemplates/user-feedback.vm", 
					model,
					attachments
			);
			// Added only after sendEmailTemplate returns without throwing, so the list holds
			// either this INFO message or one WARNING.
			msgs.add(new Message(Severity.INFO, "Thanks for your Feedback", "Email was sent successfuly. We will contact you shortly."));
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.WARNING, "Send Email Warning", "Unexpected error occurs: " + e.getMessage()));			
		}
		return msgs;
	}

}
