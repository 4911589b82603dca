/*
 * Manages job plans whose pipeline contents are stored as XML text in each plan's planData; the
 * findMy* lookups only return plans whose security name is the current user or one of that user's
 * groups. Saves go through attachJobPlanData and reads go through fetchJobPlanData, which also
 * rebuilds pipelines from a list of deployment requests when the XML holds that form. Running or
 * scheduling a plan first passes a short-circuit chain of checks: mandatory fields, projects,
 * targets, permissions, versions, failure references and blackout periods. requestPipelineJobs
 * then turns each non-failure pipeline into a PipelineJobRequest and hands it to the job handler
 * factory. Re-run, retry, rollback and reschedule act on stored pipeline job requests through the
 * same checks and the same factory, while export and import move a plan as a zip bundle together
 * with the plans it calls, its servers and its projects.
 */
package com.jalvilia.rapiddeploy.service.jobplan.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractServerStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.AbtractJobPlanStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.ManualStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.jobplan.JobPlanRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentRequest;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentRequests;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.compress.ZipArchiveFileHelper;
import com.jalvilia.rapiddeploy.utilities.io.DeleteOnCloseFileInputStream;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Persists plans through jobPlanRepository, which getEntityRepository also hands to the base
 * class. loadCurrentUser, getGlobalConfig, getEnvType, checkUserAuthorization and
 * checkCurrentUserAuthorization are not declared here, so they come from the base class or an
 * interface.
 */
@Named("jobPlanService")
public class JobPlanServiceImpl extends AbstractLazyModelService<JobPlan> implements JobPlanService {

	private static final Log log = LogFactory.getLog(JobPlanServiceImpl.class);

	/**
	 * Turns a JobRequest into its handler. Every path that starts, resubmits or reschedules a
	 * pipeline job calls create and then request or reschedule.
	 */
	@Inject
	private JobHandlerFactory	   jobHandlerFactory;

	@Inject
	private	JobPlanRepository	   jobPlanRepository;

	/**
	 * Source of stored job requests: the parent lookup in runJobPlan, the running-job scan in
	 * checkNotRunningPlan, and the findParentJobs walks used by rollback and retry.
	 */
	@Inject
	private JobRequestRepository   jobRequestRepository;

	@Inject
	private EnvironmentRepository  environmentRepository;

	@Inject
	private DeploymentPackageService deploymentPackageService;

	@Inject
	private BlackoutService blackoutService;

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ProjectService projectService;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private ServerService serverService;

	@Inject
	private EnvironmentValidationService environmentValidationService;

	/**
	 * Delegates straight to the repository. An unknown id can surface as
	 * EmptyResultDataAccessException, which resolveStepJobPlan catches around this call.
	 */
	@Override
	public JobPlan loadPlanById(Integer id) {
		return jobPlanRepository.findById(id);
	}

	/**
	 * Edits the stored copy rather than the passed entity: description and security name are
	 * copied first, and the name only after the duplicate check passes. A duplicate is another
	 * plan visible to the current user with exactly the same name but a different id. Renaming
	 * plan 7 to the name of visible plan 9 therefore returns one ERROR and saves nothing. Any
	 * exception becomes an ERROR message, plus a root-cause message when the exception has a
	 * cause.
	 */
	@Override
	public List<Message> updatePlan(JobPlan jobPlan, JobPlanData jobPlanData) {
		List<Message> msgs = new ArrayList<Message>();
	    try {
	    	JobPlan loadedJobPlan = loadPlanById(jobPlan.getId());
	    	loadedJobPlan.setDescription(jobPlan.getDescription());
	    	loadedJobPlan.setSecurityName(jobPlan.getSecurityName());
	    	Collection<JobPlan> myPlans = findMyPlans();
	    	if(CollectionUtils.isNotEmpty(myPlans)) {
				for(JobPlan myJobPlan : myPlans) {
					// Objects.equals keeps the id comparison valid when either id is null. The
					// name test is case-sensitive, so 'Deploy' and 'deploy' can coexist.
					if(!Objects.equals(myJobPlan.getId(), loadedJobPlan.getId()) && myJobPlan.getName().equals(jobPlan.getName())) {
						msgs.add(new Message(Severity.ERROR, "Update Job Plan", "ERROR: Plan [" + jobPlan.getName() + "] already exists."));
						return msgs;
					}
				}
			}
			loadedJobPlan.setName(jobPlan.getName());
	    	// Late properties are stripped from the caller's jobPlanData before it is serialised.
	    	// Run-time values are therefore stored only for jobs flagged to save them.
	    	cleanUpLateProperties(jobPlanData);
			attachJobPlanData(loadedJobPlan, jobPlanData);
			jobPlanRepository.save(loadedJobPlan);
			msgs.add(new Message(Severity.INFO, "Update Job Plan", "Plan [" + jobPlan.getName() + "] was sucessfully updated."));
		} catch (Exception e) {
    		log.error("Error: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Update Job Plan", "ERROR: " + e.getMessage(), e));
			if(e.getCause() != null) {
				msgs.add(new Message(Severity.ERROR, "Update Job Plan", "Cause: " + ExceptionUtils.getRootCauseMessage(e)));
			}
    	}
    	return msgs;
	}

	/**
	 * Rejects a blank name first, then a name already used by a plan visible to the current user.
	 * The repository's insertPlan can still raise UniqueNameException for a clash outside that
	 * view, and that case is reported as its own ERROR.
	 */
	@Override
	public List<Message> createPlan(JobPlan jobPlan, JobPlanData jobPlanData) {
		List<Message> msgs = new ArrayList<Message>();
	    try {
			if(StringUtils.isBlank(jobPlan.getName())) {
				msgs.add(new Message(Severity.ERROR, "Create Job Plan", "ERROR: Plan name is required!"));
				return msgs;
			}
			Collection<JobPlan> myPlans = findMyPlans();
			if(CollectionUtils.isNotEmpty(myPlans)) {
				for(JobPlan myJobPlan : myPlans) {
					if(myJobPlan.getName().equals(jobPlan.getName())) {
						msgs.add(new Message(Severity.ERROR, "Create Job Plan", "ERROR: Plan [" + jobPlan.getName() + "] already exists."));
						return msgs;
					}
				}
			}
			// Clearing the id makes the insert create a new row even when the caller passes a copy
			// of an existing plan.
			jobPlan.setId(null);
			cleanUpLateProperties(jobPlanData);
			attachJobPlanData(jobPlan, jobPlanData);
			jobPlanRepository.insertPlan(jobPlan);
			msgs.add(new Message(Severity.INFO, "Create Job Plan", "Plan [" + jobPlan.getName() + "] was sucessfully created."));
		} catch (UniqueNameException e) {
			msgs.add(new Message(Severity.ERROR, "Create Job Plan", "Job Plan," + e.getMessage()));
		} catch (Exception e) {
    		log.error("Error: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Create Job Plan", "ERROR: " + e.getMessage()));
    	}
    	return msgs;
	}

	/**
	 * Deletes by id only; the name is used just for the message. Failures are logged and returned
	 * as an ERROR message rather than thrown.
	 */
	@Override
	public List<Message> deletePlan(JobPlan jobPlan)  {
		List<Message> msgs = new ArrayList<Message>();
	    try {
			jobPlanRepository.deleteById(jobPlan.getId());
			msgs.add(new Message(Severity.INFO, "Delete Job Plan", "Plan [" + jobPlan.getName() + "] was sucessfully deleted."));
		} catch (Exception e) {
    		log.error("Error: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Delete Job Plan", "ERROR: " + e.getMessage()));
    	}
    	return msgs;
	}

	/**
	 * Every save path sends the plan contents through here. The whole JobPlanData is serialised to
	 * XML text and stored in planData, which fetchJobPlanData and the findMyPlansBy* substring
	 * searches later read back.
	 */
	@Override
	public void attachJobPlanData(JobPlan jobPlan, JobPlanData jobPlanData) {
		String planData = ObjectToXMLFileWriter.objectToXml(jobPlanData, true);
		if(log.isDebugEnabled()) {
			log.debug("XML>>>" + planData + "<<<XML");
		}
		jobPlan.setPlanData(planData);
	}

	/**
	 * Walks every job in every step of the top-level pipelines and nulls the late properties of
	 * each OrchestrationJob not marked to save them. Rollback pipelines are not visited, and null
	 * data or data without pipelines is left as it is.
	 */
	private void cleanUpLateProperties(JobPlanData jobPlanData) {
		if(jobPlanData != null && CollectionUtils.isNotEmpty(jobPlanData.getPipelines())) {
			for(Pipeline pipeline : jobPlanData.getPipelines()) {
				if(CollectionUtils.isNotEmpty(pipeline.getSteps())) {
					for(PipelineStep step : pipeline.getSteps()) {
						for(AbstractJob job : step.getAllJobs()) {
							if(job instanceof OrchestrationJob) {
								OrchestrationJob orchestrationJob = ((OrchestrationJob)job);
								if(!orchestrationJob.isSaveLateProperties()) {
									orchestrationJob.setLateProperties(null);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Second reading of planData, used by fetchJobPlanData when the text does not parse as
	 * JobPlanData. The text is read as DeploymentRequests instead, and a null parse yields an
	 * empty list.
	 */
	private Collection<DeploymentRequest> fetchDeployments(JobPlan jobPlan) {
		DeploymentRequests deploymentRequests = XMLFileToObjectReader.xmlToObject(DeploymentRequests.class, jobPlan.getPlanData());
		if(log.isDebugEnabled() ) {
			log.debug("XML>>>" + jobPlan.getPlanData() + "<<<XML");
		}
		return deploymentRequests != null ? deploymentRequests.getDeploymentRequests() : new ArrayList<>();
	}

	@Override
	public void insertPlan(JobPlan jobPlan) {
		jobPlanRepository.insert(jobPlan);
	}

	@Override
	public void updatePlan(JobPlan jobPlan) {
		jobPlanRepository.save(jobPlan);
	}

	@Override
	public void removePlan(JobPlan jobPlan) {
		jobPlanRepository.deleteById(jobPlan.getId());
	}

	/**
	 * Unlike the findMy* methods, this method and findAll return every stored plan regardless of
	 * security name.
	 */
	@Override
	public List<JobPlan> retrievedAllPlans() {
		return jobPlanRepository.findAll();
	}

	@Override
	public Collection<JobPlan> findAll() {
		return jobPlanRepository.findAll();
	}

	/**
	 * Linear, case-sensitive scan over all plans. Strings.CS.equals treats two nulls as equal, so
	 * a null name matches plans that have no name.
	 */
	@Override
	public Collection<JobPlan> findAllByName(String name) {
		Collection<JobPlan> result = new ArrayList<JobPlan>();
		for(JobPlan item : findAll()) {
			if(Strings.CS.equals(item.getName(), name)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Applies the visibility rule to the current user; see findPlansVisibleTo.
	 */
	@Override
	public Collection<JobPlan> findMyPlans() {
		return findPlansVisibleTo(loadCurrentUser());
	}

	/**
	 * The set of job plans visible to {@code user}: the plans whose security name is that user or
	 * one of their groups. Shared by {@link #findMyPlans()} (the current user) and by
	 * {@link #resolveStepJobPlan(String, Integer, UserDetail, List)} (the given requester).
	 */
	Collection<JobPlan> findPlansVisibleTo(UserDetail user) {
		// A null user sees nothing, which makes resolveStepJobPlan fall back to the stored id.
		if(user == null) {
			return Collections.emptyList();
		}
		List<String> securityNames = new ArrayList<>();
		securityNames.add(user.getUsername());
		if(CollectionUtils.isNotEmpty(user.getGroups())) {
			for(Group group : user.getGroups()) {
				securityNames.add(group.getName());
			}
		}

		// A plan is returned when its security name equals the username or any group name. For
		// example, user 'u1' in groups 'g1' and 'g2' queries with ['u1','g1','g2'].
		return jobPlanRepository.findBySecuriyNames(securityNames);
	}

	/**
	 * Returns the first visible plan with exactly this name, or null. When plans under different
	 * security names share the name, the repository's ordering decides which one is returned.
	 */
	@Override
	public JobPlan findMyPlanByName(String name) {
		Collection<JobPlan> myJobPlans = findMyPlans();
		if(CollectionUtils.isNotEmpty(myJobPlans)) {
			for(JobPlan jobPlan : myJobPlans) {
				if(Strings.CS.equals(jobPlan.getName(), name)) {
					return jobPlan;
				}
			}
		}
		return null;
	}

	/**
	 * A null id returns null without querying. Otherwise the plan must be both stored and visible
	 * to the current user.
	 */
	@Override
	public JobPlan findMyPlanById(Integer id) {
		if(id == null) {
			return null;
		} else {
			Collection<JobPlan> myJobPlans = findMyPlans();
			if(CollectionUtils.isNotEmpty(myJobPlans)) {
				for(JobPlan jobPlan : myJobPlans) {
					if(id.equals(jobPlan.getId())) {
						return jobPlan;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Chooses in this order. First, the plan at the stored id when its name matches the stored
	 * name, or when no name is stored. Next, the first plan of that name visible to the requester,
	 * with a WARNING. Then the plan at the stored id even though it was renamed, with a WARNING.
	 * Otherwise null. Example: the stored id 12 is named 'Build' in the step, local id 12 is
	 * 'Cleanup' and visible 'Build' is id 30, so id 30 is returned and the warning cites both.
	 */
	@Override
	public JobPlan resolveStepJobPlan(String jobPlanName, Integer jobPlanId, UserDetail requester, List<Message> msgs) {
		JobPlan byId = null;
		if(jobPlanId != null) {
			try {
				byId = loadPlanById(jobPlanId);
			} catch (EmptyResultDataAccessException e) {
				// The stored id resolves to nothing on this installation (e.g. a Job Plan imported
				// from another one).
			}
		}
		if(StringUtils.isBlank(jobPlanName)) {
			// No stored name, so the id is all we have.
			return byId;
		}
		if(byId != null && Strings.CS.equals(byId.getName(), jobPlanName)) {
			return byId;
		}
		// The id is missing or names a different plan while a name is stored: resolve by name
		// within the plans the requester can see.
		JobPlan byName = null;
		for(JobPlan visible : findPlansVisibleTo(requester)) {
			if(Strings.CS.equals(visible.getName(), jobPlanName)) {
				byName = visible;
				break;
			}
		}
		if(byName != null) {
			msgs.add(new Message(Severity.WARNING, "Execute Job Plan",
					"Job Plan [" + jobPlanName + "] resolved by name to Id=" + byName.getId() + ": the stored Id="
							+ jobPlanId + (byId == null ? " does not exist on this installation" : " belongs to a different Job Plan [" + byId.getName() + "]")
							+ ", as happens when a job plan is imported from another installation."
							+ " Save the calling job plan to update the stored Id."));
			return byName;
		}
		if(byId != null) {
			msgs.add(new Message(Severity.WARNING, "Execute Job Plan",
					"No Job Plan named [" + jobPlanName + "] is visible to user ["
							+ (requester == null ? null : requester.getUsername()) + "]; running the stored Id="
							+ jobPlanId + " [" + byId.getName() + "], which appears to have been renamed after this step was created."));
			return byId;
		}
		return null;
	}

	/**
	 * Filters visible plans by searching the raw planData XML text. Project 'web' becomes the key
	 * '>web<', which matches only an element whose whole text is that name. The collection
	 * returned by findMyPlans is trimmed in place through its iterator.
	 */
	@Override
	public Collection<JobPlan> findMyPlansByProject(String projectName) {
		Collection<JobPlan> myJobPlans = findMyPlans();
		if(CollectionUtils.isNotEmpty(myJobPlans)) {
			String projectKey = ">" + projectName + "<";
			for(Iterator<JobPlan> iterator = myJobPlans.iterator(); iterator.hasNext();) {
				JobPlan jobPlan = iterator.next();
				if(!jobPlan.getPlanData().contains(projectKey)) {
					iterator.remove();
				}
			}
		}
		return myJobPlans;
	}

	/**
	 * The key matches element text that begins with the server name followed by a dot; server
	 * 'app1' gives '>app1.'.
	 */
	@Override
	public Collection<JobPlan> findMyPlansByServer(String serverDisplayName) {
		Collection<JobPlan> myJobPlans = findMyPlans();
		if(CollectionUtils.isNotEmpty(myJobPlans)) {
			String serverKey = ">" + serverDisplayName + ".";
			for(Iterator<JobPlan> iterator = myJobPlans.iterator(); iterator.hasNext();) {
				JobPlan jobPlan = iterator.next();
				if(!jobPlan.getPlanData().contains(serverKey)) {
					iterator.remove();
				}
			}
		}
		return myJobPlans;
	}

	/**
	 * Narrows further to element text beginning with server, dot, environment, dot. Server 'app1'
	 * and environment 'prod' give '>app1.prod.'.
	 */
	@Override
	public Collection<JobPlan> findMyPlansByEnvironment(String environmentName, String serverDisplayName) {
		Collection<JobPlan> myJobPlans = findMyPlans();
		if(CollectionUtils.isNotEmpty(myJobPlans)) {
			String environmentKey = ">" + serverDisplayName + "." + environmentName + ".";
			for(Iterator<JobPlan> iterator = myJobPlans.iterator(); iterator.hasNext();) {
				JobPlan jobPlan = iterator.next();
				if(!jobPlan.getPlanData().contains(environmentKey)) {
					iterator.remove();
				}
			}
		}
		return myJobPlans;
	}

	/**
	 * Supplies the base class with the repository it works against.
	 */
	@Override
	protected JpaBase<JobPlan> getEntityRepository() {
		return jobPlanRepository;
	}

	/**
	 * Parses planData as JobPlanData. When that yields null, the text is read as deployment
	 * requests and rebuilt into pipelines: batched requests first, one pipeline per batch id, then
	 * one single-step pipeline per stand-alone request. With updateEnvTypes set, every
	 * OrchestrationJob in every pipeline and rollback pipeline has its EnvType re-resolved from
	 * its server and environment names.
	 */
	@Override
	public JobPlanData fetchJobPlanData(JobPlan jobPlan, boolean updateEnvTypes) {
		JobPlanData jobPlanData = XMLFileToObjectReader.xmlToObject(JobPlanData.class, jobPlan.getPlanData());
		if(jobPlanData == null) {
			Collection<DeploymentRequest> requests = fetchDeployments(jobPlan);
			if(CollectionUtils.isNotEmpty(requests)) {
				// Create jobPlanData
				jobPlanData = new JobPlanData();

				List<DeploymentRequest> singleRequests = new ArrayList<>();
				// Groups batched requests by batch id. Each set stays ordered by batch index, so
				// makePipelineRequests sees requests in index order.
				Map<BigDecimal, SortedSet<DeploymentRequest>> bachedMap = new HashMap<>();

				doRequestFiltering(requests, singleRequests, bachedMap);

				addPipelinesFromBatchedRequests(jobPlanData, bachedMap);

				addPipelinesFromStandAloneRequests(jobPlanData, singleRequests);
			}
		}

		if(updateEnvTypes) {
			// Shared across all pipelines, so each server.environment pair is normally looked up
			// once per call.
			Map<String, EnvType> envTypesMap = new HashMap<>();
			// Update all Env Types
			for(Pipeline pipeline : jobPlanData.getPipelines()) {
				updateEnvTypes(pipeline, envTypesMap);
				if(pipeline.hasRollbackPipeline()) {
					updateEnvTypes(pipeline.getRollbackPipeline(), envTypesMap);
				}
			}
		}
		return jobPlanData;
	}

	/**
	 * The cache key is 'server.environment'; two jobs on 'app1' and 'prod' share one getEnvType
	 * call. A null result is stored but looked up again the next time, because the test is on the
	 * stored value, not on the key.
	 */
	private void updateEnvTypes(Pipeline pipeline, Map<String, EnvType> envTypesMap) {
		for(PipelineStep step : pipeline.getSteps()) {
			for(AbstractJob job : step.getAllJobs()) {
				if(job instanceof OrchestrationJob) {
					OrchestrationJob orchestrationJob = ((OrchestrationJob)job);
					String envTypeKey = orchestrationJob.getServerName() + "." + orchestrationJob.getEnvironmentName();
					EnvType envType = envTypesMap.get(envTypeKey);
					if(envType == null) {
						envType = getEnvType(orchestrationJob.getEnvironmentName(), orchestrationJob.getServerName());
						envTypesMap.put(envTypeKey, envType);
					}
					orchestrationJob.setEnvType(envType);
				}
			}
		}
	}

	/**
	 * Each stand-alone request becomes its own pipeline with one step holding one job, carrying
	 * the request's schedule and manual settings.
	 */
	private void addPipelinesFromStandAloneRequests(JobPlanData newJobPlan, List<DeploymentRequest> singleRequests) {
		for(DeploymentRequest request : singleRequests) {
			Pipeline newPipeline = createPipeline(request);
			createJob(request, createStep(request, newPipeline));
			newJobPlan.addPipeline(newPipeline);
		}
	}

	/**
	 * Builds one pipeline per batch and one step per group from makePipelineRequests. The pipeline
	 * takes its schedule from the first request, and each step takes its manual action from the
	 * first request in its group. Because the batches sit in a HashMap, batch pipelines are
	 * appended in no defined order.
	 */
	private void addPipelinesFromBatchedRequests(JobPlanData newJobPlan,
			Map<BigDecimal, SortedSet<DeploymentRequest>> bachedMap) {
		Iterator<SortedSet<DeploymentRequest>> keysIterator = bachedMap.values().iterator();
		while ((keysIterator.hasNext())) {
			Collection<DeploymentRequest> batchedList = keysIterator.next();
			List<List<DeploymentRequest>> pipelineRequestsList = makePipelineRequests(batchedList);
			Pipeline newPipeline = null;
			for(List<DeploymentRequest> stepRequestList : pipelineRequestsList) {
				PipelineStep newStep = null;
				for(DeploymentRequest request : stepRequestList) {
					if(newPipeline == null) {
						newPipeline = createPipeline(request);
					}
					if(newStep == null) {
						newStep = createStep(request, newPipeline);
					}
					createJob(request, newStep);
				}
			}
			newJobPlan.addPipeline(newPipeline);
		}
	}

	/**
	 * Splits the requests into stand-alone ones and per-batch sets; stand-alone requests keep
	 * their input order.
	 */
	private void doRequestFiltering(Collection<DeploymentRequest> requests,
			List<DeploymentRequest> singleRequests, Map<BigDecimal, SortedSet<DeploymentRequest>> bachedMap) {
		for(DeploymentRequest request : requests) {
			if(request.isBatchRequest()) {
				SortedSet<DeploymentRequest> bachedList = bachedMap.get(request.getBatchId());
				if(bachedList == null) {
					// Requests in the same batch with equal batch index compare as equal, so the
					// TreeSet keeps only the first of them.
					bachedList = new TreeSet<DeploymentRequest>(new Comparator<DeploymentRequest>() {
						@Override
						public int compare(DeploymentRequest o1, DeploymentRequest o2) {
							if(o1 != null && o2 != null) {
								return o1.getBatchIdx().compareTo(o2.getBatchIdx());
							} else {
								return 0;
							}
						}
					});
					bachedMap.put(request.getBatchId(), bachedList);
				}
				bachedList.add(request);
			} else {
				singleRequests.add(request);
			}
		}
	}

	/**
	 * Maps one request to an OrchestrationJob: project; a target name built from server,
	 * environment and application; the selected package name as version, left unset without a
	 * package; the failure, manual and timeout flags; the env type; and the credentials. The job
	 * goes to the front of the step only when the pipeline reports no duplicate, and it is
	 * returned either way.
	 */
	private OrchestrationJob createJob(DeploymentRequest request, PipelineStep newStep) {
		OrchestrationJob newJob = new OrchestrationJob();
		newJob.setProjectName(request.getProjectName());
		newJob.setTargetName(ProjectFilesHelper.constructTargetName(request.getServerName(), request.getEnvironmentName(), request.getApplicationName()));
		DeploymentPackage selectedPackage = request.getSelectedDeploymentPackage();
		if(selectedPackage != null) {
			newJob.setVersion(selectedPackage.getPackagename());
		}
		newJob.setContinueOnFailure(request.isContinueOnFailure());
		newJob.setManualExecution(request.isManualExecution());
		newJob.setManualTimeout(request.getManualTimeout());
		newJob.setContinueOnTimeout(request.isContinueOnTimeout());
		newJob.setEnvType(request.getEnvType());
		newJob.setCredentials(request.getTransportCredentials());
		if(!newStep.getPipeline().checkDuplication(newJob)) {
			newStep.addFirstJob(newJob);
		}
		return newJob;
	}

	/**
	 * A manual request gives the step a ManualStepAction with the request's timeout settings;
	 * otherwise the step has no action. The step is attached to the pipeline before it is
	 * returned.
	 */
	private PipelineStep createStep(DeploymentRequest request, Pipeline pipeline) {
		PipelineStep newStep = new PipelineStep();
		if (request.isManualExecution()) {
			ManualStepAction manualAction = new ManualStepAction();
			manualAction.setManualTimeout(request.getManualTimeout());
			manualAction.setContinueOnTimeout(request.isContinueOnTimeout());
			newStep.setAction(manualAction);
		}
		pipeline.addStep(newStep);
		return newStep;
	}

	/**
	 * Schedule fields are copied only when a scheduled date exists, so unscheduled requests leave
	 * the pipeline without cron settings.
	 */
	private Pipeline createPipeline(DeploymentRequest request) {
		Pipeline newPipeline = new Pipeline();
		if(request.getScheduledDate() != null) {
			newPipeline.setCronStartDate(request.getScheduledDate());
			newPipeline.setCronValue(request.getCronValue());
			newPipeline.setCronEndDate(request.getCronEndDate());
		}
		return newPipeline;
	}

	/**
	 * Groups a batch into ordered step lists. A request with no predecessor joins group 0, and one
	 * whose predecessor sits in group k joins group k+1, which is created if needed. Example with
	 * indices 1 (none), 2 (after 1), 3 (after 1) and 4 (after 2): 1 goes to [1], 2 opens [2], 3
	 * joins it, and 4 opens [4], giving [[1],[2,3],[4]]. This relies on each predecessor being
	 * placed first, which the batch-index order gives when predecessors have lower indices.
	 */
	private List<List<DeploymentRequest>> makePipelineRequests(Collection<DeploymentRequest> batchedList) {
		List<List<DeploymentRequest>> pipelineRequests = new ArrayList<>();
		for(DeploymentRequest batched : batchedList) {
			DeploymentRequest predecessor = getPredecessorRequest(batchedList, batched);
			if(predecessor != null) {
				int index = -1;
				for(List<DeploymentRequest> requests : pipelineRequests) {
					for(DeploymentRequest request : requests) {
						if(predecessor.equals(request)) {
							// indexOf finds the group holding the predecessor; one past it is the
							// group for the next step.
							index = pipelineRequests.indexOf(requests) + 1;
							break;
						}
					}
					if(index >= 0) {
						break;
					}
				}
				// An index equal to the size means the predecessor is in the last group, so a new
				// group is appended.
				if(index < pipelineRequests.size()) {
					pipelineRequests.get(index).add(batched);
				} else {
					List<DeploymentRequest> requests = new ArrayList<>();
					requests.add(batched);
					pipelineRequests.add(requests);
				}
			} else {
				if(pipelineRequests.isEmpty()) {
					pipelineRequests.add(new ArrayList<DeploymentRequest>());
				}
				pipelineRequests.get(0).add(batched);
			}
		}
		return pipelineRequests;
	}

	/**
	 * Linear search for the request whose batch index equals this request's predecessor index. It
	 * returns null when nothing matches, which makes the request a first-step request.
	 */
	private DeploymentRequest getPredecessorRequest(Collection<DeploymentRequest> batchedList,
			DeploymentRequest request) {
		for(DeploymentRequest batched : batchedList) {
			if(batched.getBatchIdx().equals(request.getPredecessorIndex())) {
				return batched;
			}
		}
		return null;
	}

	/**
	 * Runs caller-supplied plan data, optionally as a child of an existing pipeline job. A parent
	 * id must be all digits, must exist and must be a PipelineJobRequest; each failure returns a
	 * single ERROR. After validation the stored plan is loaded only when id is given, so unsaved
	 * data runs without a plan id or name on its requests.
	 */
	@Override
	public List<Message> runJobPlan(Integer id, JobPlanData jobPlanData, String runNote, String parentJobId) {
		List<Message> msgs = new ArrayList<>();
		// Job Plan Validation Phase
		String summary = "Run Job Plan";
		JobRequest parentJobRequest = null;
		if(StringUtils.isNotBlank(parentJobId)) {
			// Only digits pass isNumeric, so '-3' and '4a' both fail here.
			if(!StringUtils.isNumeric(parentJobId) || Integer.valueOf(parentJobId) < 0) {
				msgs.add(new Message(Severity.ERROR, summary, "Parent Job ID format is NOT valid!"));
				return msgs;
			}
			try {
				parentJobRequest = jobRequestRepository.findById(Integer.valueOf(parentJobId));
			} catch (EmptyResultDataAccessException e) {
				msgs.add(new Message(Severity.ERROR, summary, "Parent Job NOT found!"));
				return msgs;
			}
			if(!(parentJobRequest instanceof PipelineJobRequest)) {
				msgs.add(new Message(Severity.ERROR, summary, "Parent Job is NOT a Pipeline Job!"));
				return msgs;
			}
		}
		if(validateJobPlanForExecution(id, jobPlanData, null, loadCurrentUser(), summary, parentJobRequest, msgs)) {
			// Job Plan Request Phase
			JobPlan jobPlan = null;
			if (id != null) {
				jobPlan = jobPlanRepository.findById(id);
			}
			UserDetail userDetail = loadCurrentUser();
			// The current user is reloaded for the request phase. Only messages are returned, and
			// the created job ids are dropped.
			requestPipelineJobs(jobPlan, jobPlanData, jobPlanData.getExecutionPolicy(), null, userDetail, runNote, summary, parentJobRequest, msgs);
		}
		return msgs;
	}

	/**
	 * Runs the stored plan as saved, with env types refreshed, by delegating to the overload that
	 * takes plan data.
	 */
	@Override
	public List<Message> runJobPlan(Integer id, String runNote, String parentJobId) {
		JobPlan jobPlanToRun = loadPlanById(id);
		JobPlanData jobPlanData = fetchJobPlanData(jobPlanToRun, true);
		return runJobPlan(id, jobPlanData, runNote, parentJobId);
	}

	/**
	 * Variant for a supplied requester: validation and requests run as that user, and the created
	 * pipeline job ids are returned, or an empty list when validation fails. A null msgs is
	 * replaced by a local list that the caller does not see.
	 */
	@Override
	public List<Integer> runJobPlan(Integer id, UserDetail requester, List<Message> msgs) {
		if(msgs == null) {
			msgs = new ArrayList<>();
		}
		JobPlan jobPlan = loadPlanById(id);
		JobPlanData jobPlanData = fetchJobPlanData(jobPlan, true);

		// Job Plan Validation Phase
		String summary = "Run Job Plan";
		if(validateJobPlanForExecution(id, jobPlanData, null, requester, summary, null, msgs)) {
			// Job Plan Request Phase
			return requestPipelineJobs(jobPlan, jobPlanData, jobPlanData.getExecutionPolicy(), null, requester, null, summary, null, msgs);
		}
		return new ArrayList<>();
	}

	/**
	 * Checks the cron settings before anything else. The plan is then validated against blackout
	 * conflicts for the schedule rather than for the current time.
	 */
	@Override
	public List<Message> scheduleJobPlan(Integer id, JobPlanData jobPlanData, String runNote, JobCron jobCron) {
		List<Message> msgs = new ArrayList<>();
		// Job Plan Validation Phase
		String summary = "Schedule Job Plan";
		if(checkCron(jobCron, msgs, summary)
				&& validateJobPlanForExecution(id, jobPlanData, jobCron, loadCurrentUser(), summary, null, msgs)) {
			// Job Plan Request Phase
			JobPlan jobPlan = null;
			if (id != null) {
				jobPlan = jobPlanRepository.findById(id);
			}
			UserDetail userDetail = loadCurrentUser();
			requestPipelineJobs(jobPlan, jobPlanData, jobPlanData.getExecutionPolicy(), jobCron, userDetail, runNote, summary, null, msgs);
		}
		return msgs;
	}

	/**
	 * Short-circuit chain: the first failing check stops the rest. checkMandatoryFields must come
	 * before the checks that walk jobs, because it rejects null data, empty pipelines and blank
	 * versions that checkAuthorization dereferences. It also refreshes late properties on
	 * orchestration jobs. checkNotRunningPlan only warns.
	 */
	private boolean validateJobPlanForExecution(Integer id, JobPlanData jobPlanData, JobCron jobCron, UserDetail userDetail ,String summary, JobRequest parentJobRequest, List<Message> msgs) {
		if(checkNotRunningPlan(id, parentJobRequest != null ? parentJobRequest.getId() : null, msgs, summary)
				&& checkMandatoryFields(jobPlanData, msgs, summary)
				&& checkProject(jobPlanData, msgs, summary)
				&& checkTarget(jobPlanData, msgs, summary)
				&& checkAuthorization(jobPlanData, userDetail, false, msgs, summary)
				&& checkVersions(jobPlanData, msgs, summary)
				&& checkFailureBranches(jobPlanData, msgs, summary)
				&& checkBlackoutPeriods(jobPlanData, jobCron, msgs, summary)) {
			return true;
		}
		return false;
	}

	/**
	 * Same chain for one pipeline job request, used by re-run and retry. Authorization also
	 * requires the re-run permission, failure references are checked against the request's own
	 * failure pipelines, and blackout is checked for the current time.
	 */
	private boolean validatePipelineForExecution(PipelineJobRequest pipelineJobRequest, JobRequest parentJobRequest, JobCron jobCron, UserDetail userDetail ,String summary, List<Message> msgs) {
		Pipeline pipeline = pipelineJobRequest.getPipeline();

		if(checkNotRunningPlan(pipelineJobRequest, parentJobRequest, msgs, summary)
				&& checkMandatoryFields(pipeline, msgs, summary)
				&& checkProject(pipeline, msgs, summary)
				&& checkTarget(pipeline, msgs, summary)
				&& checkAuthorization(pipeline, userDetail, true, msgs, summary)
				&& checkVersions(pipeline, msgs, summary)
				&& checkFailureBranches(pipelineJobRequest, msgs, summary)
				&& checkBlackoutPeriods(pipeline, null, msgs, summary)) {
			return true;
		}
		return false;
	}

	/**
	 * Rollback variant: the first check refuses when a rollback request from findParentJobs is
	 * still running or has already completed. The remaining checks run on the request's main
	 * pipeline, and each of them also visits that pipeline's rollback pipeline.
	 */
	private boolean validatePipelineForRollback(PipelineJobRequest pipelineJobRequest, JobCron jobCron, UserDetail userDetail ,String summary, List<Message> msgs) {
		Pipeline pipeline = pipelineJobRequest.getPipeline();

		if(checkNotRollbackAlreadyRun(pipelineJobRequest, msgs, summary)
				&& checkMandatoryFields(pipeline, msgs, summary)
				&& checkProject(pipeline, msgs, summary)
				&& checkTarget(pipeline, msgs, summary)
				&& checkAuthorization(pipeline, userDetail, true, msgs, summary)
				&& checkVersions(pipeline, msgs, summary)
				&& checkFailureBranches(pipelineJobRequest, msgs, summary)
				&& checkBlackoutPeriods(pipeline, null, msgs, summary)) {
			return true;
		}
		return false;
	}

	/**
	 * Stops at the first pipeline that hits a blackout.
	 */
	private boolean checkBlackoutPeriods(JobPlanData jobPlanData, JobCron jobCron, List<Message> msgs, String summary) {
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(!checkBlackoutPeriods(pipeline, jobCron, msgs, summary)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the global blackout first, with no project and no env type. Then it checks every job
	 * with its project and, for an OrchestrationJob, its env type name, then recurses into the
	 * rollback pipeline. With a cron, the schedule is tested for conflicts; without one, the
	 * current instant is tested. The first hit adds one ERROR and returns false.
	 */
	private boolean checkBlackoutPeriods(Pipeline pipeline, JobCron jobCron, List<Message> msgs, String summary) {
		BlackoutPeriod blackoutPeriod = null;
		// Scheduling Pipeline case, check the schedule against the global blackout periods.
		if(jobCron != null) {
			blackoutPeriod = blackoutService.hasBlackoutConflic(jobCron, null, null);
			if(blackoutPeriod != null) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR, Scheduled pipeline has conflic with blackout period ( " + blackoutPeriod.getDescription() + ")."));
				return false;
			}
		} else { // Running a pipeline now, check if we are on Blackout time.
			blackoutPeriod = blackoutService.isBlackoutTime(new Date(), null, null);
			if(blackoutPeriod != null) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR, It is blackout time ( " + blackoutPeriod.getDescription() + "), Job Plan Execution is not allowed."));
				return false;
			}
		}
		for(PipelineStep step : pipeline.getSteps()) {
			for(AbstractJob job : step.getAllJobs()) {
				String projectName = job.getProjectName();
				String envTypeName = (job instanceof OrchestrationJob)? ((OrchestrationJob)job).getEnvTypeName() : null;
				if(jobCron != null) {
					blackoutPeriod = blackoutService.hasBlackoutConflic(jobCron, projectName, envTypeName);
					if(blackoutPeriod != null) {
						msgs.add(new Message(Severity.ERROR, summary, "ERROR, Scheduled pipeline has conflic with blackout period ( " + blackoutPeriod.getDescription() + ")."));
						return false;
					}
				} else { // Running a pipeline now, check if we are on Blackout time.
					blackoutPeriod = blackoutService.isBlackoutTime(new Date(), projectName, envTypeName);
					if(blackoutPeriod != null) {
						msgs.add(new Message(Severity.ERROR, summary, "ERROR, It is blackout time ( " + blackoutPeriod.getDescription() + "), Job Plan Execution is not allowed."));
						return false;
					}
				}
			}
		}
		if(pipeline.hasRollbackPipeline()) {
			return checkBlackoutPeriods(pipeline.getRollbackPipeline(), jobCron, msgs, summary);
		}
		return true;
	}

	/**
	 * Failure pipelines are referenced by failure name. The names of all pipelines flagged as
	 * failure form the allowed set.
	 */
	private boolean checkFailureBranches(JobPlanData jobPlanData, List<Message> msgs, String summary) {
		Set<String> failurePipelineNames = new HashSet<>();
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(pipeline.isFailure()) {
				failurePipelineNames.add(pipeline.getFailureName());
			}
		}
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(!checkFailureBranches(pipeline, msgs, summary, failurePipelineNames)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For an existing request, the allowed names come from the failure pipelines stored on that
	 * request.
	 */
	private boolean checkFailureBranches(PipelineJobRequest pipelineJobRequest, List<Message> msgs, String summary) {
		Set<String> failurePipelineNames = new HashSet<>();
		for(Pipeline failurePipeline : pipelineJobRequest.getFailurePipelines()) {
			failurePipelineNames.add(failurePipeline.getFailureName());
		}
		Pipeline pipeline = pipelineJobRequest.getPipeline();
		if(!checkFailureBranches(pipeline, msgs, summary, failurePipelineNames)) {
			return false;
		}
		return true;
	}

	/**
	 * Failure pipelines are not checked for references themselves, but their rollback pipelines
	 * are, through the recursion. A step or job that names a failure pipeline outside the set
	 * fails with one ERROR.
	 */
	private boolean checkFailureBranches(Pipeline pipeline, List<Message> msgs, String summary, Set<String> failurePipelineNames) {
		if(!pipeline.isFailure()) {
			for(PipelineStep step : pipeline.getSteps()) {
				if(step.hasFailurePipeline() && !failurePipelineNames.contains(step.getFailurePipelineName())) {
					msgs.add(new Message(Severity.ERROR, summary, "There are invalid failure pipelines references."));
					return false;
				}
				for(AbstractJob job : step.getAllJobs()) {
					if(job.hasFailurePipeline() && !failurePipelineNames.contains(job.getFailurePipelineName())) {
						msgs.add(new Message(Severity.ERROR, summary, "There are invalid failure pipelines references."));
						return false;
					}
				}
			}
		}
		if(pipeline.hasRollbackPipeline()) {
			return checkFailureBranches(pipeline.getRollbackPipeline(), msgs, summary, failurePipelineNames);
		}
		return true;
	}

	/**
	 * Failure pipelines are never requested here; they travel with the pipelines that reference
	 * them. With no policy or Individual, every other pipeline is requested with the caller's
	 * parent id and the cron. With Batch, requests are chained: each takes the previous request's
	 * id as parent and its own continueOnFailure. Only the first gets the cron, and only when no
	 * parent job is given. Example: pipelines A, B and C without a parent; A gets the cron and
	 * returns 10, B gets parent 10 and returns 11, and C gets parent 11. Had B failed, C would not
	 * be requested.
	 */
	private List<Integer> requestPipelineJobs(JobPlan jobPlan, JobPlanData jobPlanData, JobPlanExecutionPolicy executionPolicy, JobCron jobCron,
			UserDetail userDetail, String runNote, String summary, JobRequest parentJob, List<Message> msgs) {
		// Identify failure pipelines
		List<Integer> pipelineJobIds = new ArrayList<>();
		Map<String, Pipeline> failurePipelinesMap = new HashMap<>();
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(pipeline.isFailure()) {
				failurePipelinesMap.put(pipeline.getFailureName(), pipeline);
			}
		}
		Integer parentJobId = parentJob != null ? parentJob.getId() : null;
		Integer pipelineJobId = parentJobId;
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(pipeline.isFailure()) {
				continue;
			}
			// Plan id and name are null for ad-hoc data; the id is passed to each request as a
			// string.
			String jobPlanId = jobPlan != null && jobPlan.getId() != null ? String.valueOf(jobPlan.getId()) : null;
			String jobPlanName = jobPlan != null ? jobPlan.getName() : null;
			if(executionPolicy == null || executionPolicy.equals(JobPlanExecutionPolicy.Individual)) {
				pipelineJobId = requestPipelineJob(jobPlanId, jobPlanName, pipeline, getFailurePipelines(pipeline, failurePipelinesMap), userDetail, parentJobId, false, jobCron, runNote, null, msgs, summary);
				if(pipelineJobId != null) {
					pipelineJobIds.add(pipelineJobId);
				}
			} else if (executionPolicy.equals(JobPlanExecutionPolicy.Batch)) {
				pipelineJobId = requestPipelineJob(jobPlanId, jobPlanName, pipeline, getFailurePipelines(pipeline, failurePipelinesMap), userDetail, pipelineJobId, pipeline.isContinueOnFailure(), pipelineJobId == null ? jobCron : null, runNote, null, msgs, summary);
				if(pipelineJobId != null) {
					pipelineJobIds.add(pipelineJobId);
				} else {
					break;
				}
			}
		}
		return pipelineJobIds;
	}

	/**
	 * Looks up the failure name among the failure pipelines stored on the parent request. The
	 * first match is requested as a child of that request, reusing its plan id, name and note with
	 * the given variables, and no failure pipelines are attached. Returns null when nothing
	 * matches or the request fails.
	 */
	@Override
	public Integer runFailurePipeline(PipelineJobRequest parentJobRequest, String failurePipelineName, UserDetail userDetail, Set<JobVariable> variables, List<Message> msgs) {
		if(msgs == null) {
			msgs = new ArrayList<>();
		}
		for(Pipeline failurePipeline : parentJobRequest.getFailurePipelines()) {
			if(failurePipeline.getFailureName().equals(failurePipelineName)) {
				return requestPipelineJob(parentJobRequest.getJobPlanId(), parentJobRequest.getJobPlanName(), failurePipeline, null, userDetail, parentJobRequest.getId(), false, null, parentJobRequest.getNote(), variables, msgs, "Failure Pipeline Job Request");
			}
		}
		return null;
	}

	/**
	 * Writes the cron onto the pipeline when one is given, wraps everything in a new
	 * PipelineJobRequest and hands it to its handler. Success adds an INFO with the new id and
	 * returns that id. Any exception, including a null userDetail failing on getUsername, becomes
	 * an ERROR and a null result, which Batch chaining treats as a stop.
	 */
	private Integer requestPipelineJob(String jobPlanId, String jobPlanName, Pipeline pipeline,
			List<Pipeline> failurePipelines, UserDetail userDetail, Integer parenJobId, boolean continueOnFailure, JobCron jobCron, String runNote, Set<JobVariable> variables, List<Message> msgs, String summary) {
		try {
			if(jobCron != null) {
				pipeline.setCronStartDate(jobCron.getStartsOnDate());
				pipeline.setCronValue(jobCron.getCronValue());
				pipeline.setCronEndDate(jobCron.getEndsOnDate());
			}
			PipelineJobHandler job = (PipelineJobHandler) jobHandlerFactory.create(new PipelineJobRequest(jobPlanId, jobPlanName, pipeline, failurePipelines, variables, userDetail.getUsername(), runNote, parenJobId, continueOnFailure));
			job.request();
			if(log.isDebugEnabled()) {
				log.debug("Job Requested: Pipeline Job ID: " + job.getJobRequestId());
			}
			msgs.add(new Message(Severity.INFO, "Pipeline Request", "INFO: Job Id [" + job.getJobRequestId() + "] has been requested: " + job.getJobRequest().getDescription()));
			return job.getJobRequestId();
		} catch (JobHandlerException e) {
			log.error("Pipeline Request Failed, Msg: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Pipeline Request", "FAILURE: " + e.getMessage()));
		} catch (Exception e) {
			log.error("Pipeline Request Failed, Msg: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Pipeline Request", "FAILURE: " + e.getMessage()));
		}
		return null;
	}

	/**
	 * Collects only the failure pipelines that this pipeline's steps and jobs name, each once.
	 * References inside its rollback pipeline are not followed, and the HashSet leaves the list
	 * order undefined. Names with no matching failure pipeline are skipped.
	 */
	private List<Pipeline> getFailurePipelines(Pipeline pipeline, Map<String, Pipeline> failurePipelinesMap) {
		Set<Pipeline> failurePipelines = new HashSet<>();
		for(PipelineStep step : pipeline.getSteps()) {
			if(step.hasFailurePipeline() && failurePipelinesMap.containsKey(step.getFailurePipelineName())) {
				failurePipelines.add(failurePipelinesMap.get(step.getFailurePipelineName()));
			}
			for(AbstractJob job : step.getAllJobs()) {
				if(job.hasFailurePipeline() && failurePipelinesMap.containsKey(job.getFailurePipelineName())) {
					failurePipelines.add(failurePipelinesMap.get(job.getFailurePipelineName()));
				}
			}
		}
		return new ArrayList<Pipeline>(failurePipelines);
	}

	/**
	 * Runs the id-based check when the request carries a numeric job plan id; otherwise passes.
	 */
	private boolean checkNotRunningPlan(PipelineJobRequest pipelineJobRequest, JobRequest parentJobRequest, List<Message> msgs, String summary) {
		// A blank or non-numeric plan id, as with ad-hoc data, skips the check.
		if(pipelineJobRequest != null && StringUtils.isNotBlank(pipelineJobRequest.getJobPlanId()) && StringUtils.isNumeric(pipelineJobRequest.getJobPlanId())) {
			return checkNotRunningPlan(Integer.valueOf(pipelineJobRequest.getJobPlanId()), parentJobRequest != null ? parentJobRequest.getId() : null, msgs, summary);
		}
		return true;
	}

	/**
	 * Only rollback requests among those findParentJobs returns for this id are considered. An
	 * unfinished one or a completed one blocks with an ERROR, while one that finished without
	 * completing, such as a failed rollback, allows another rollback.
	 */
	public boolean checkNotRollbackAlreadyRun(PipelineJobRequest pipelineJobRequest, List<Message> msgs, String summary) {
		Collection<JobRequest> parentJobs = jobRequestRepository.findParentJobs(pipelineJobRequest.getId());
		if(CollectionUtils.isNotEmpty(parentJobs)) {
			for(JobRequest parentJobRequest : parentJobs) {
				if(parentJobRequest instanceof PipelineJobRequest) {
					if(((PipelineJobRequest) parentJobRequest).isRollback()) {
						if(!parentJobRequest.getStatus().isFinished()) {
							msgs.add(new Message(Severity.ERROR, summary, "Rollback Pipeline Job is currently running."));
							return false;
						} else if(parentJobRequest.getStatus().isCompleted()) {
							msgs.add(new Message(Severity.ERROR, summary, "New execution is not allowed due to rollback job has already been completed successfully."));
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Warns, does not block: reports a running execution of the same job plan and always
	 * returns {@code true}.
	 */
	private boolean checkNotRunningPlan(Integer id, Integer parentJobId, List<Message> msgs, String summary) {
		if(id != null) {
			// Scans every job request in a running status; the first matching pipeline job adds
			// the warning.
			Collection<JobRequest> runningJobs = jobRequestRepository.findAllByStatus(JobStatus.getAllForRunningJobs());
			if(CollectionUtils.isNotEmpty(runningJobs)) {
				for(JobRequest runningJob : runningJobs) {
					if(runningJob instanceof PipelineJobRequest) {
						PipelineJobRequest runningPipelineJob = (PipelineJobRequest) runningJob;
						if(StringUtils.isNotBlank(runningPipelineJob.getJobPlanId()) && StringUtils.isNumeric(runningPipelineJob.getJobPlanId())
								&& Integer.parseInt(runningPipelineJob.getJobPlanId()) == id
								&& (parentJobId == null || Integer.parseInt(runningPipelineJob.getJobPlanId()) == parentJobId)) {
							msgs.add(new Message(Severity.WARNING, summary, "This Job Plan is already running; the new execution will run alongside it."));
							return true;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * A fresh helper is built per call. The promotion-requirement check only adds messages; the
	 * result comes solely from whether every job version is valid.
	 */
	private boolean checkVersions(JobPlanData jobPlanData, List<Message> msgs, String summary) {
		JobPackageValidationHelper jobPackageValidationHelper = new JobPackageValidationHelper(deploymentPackageService, getGlobalConfig());
		List<AbstractJob> allJobs = jobPackageValidationHelper.getAllJobsFromAllPipelines(jobPlanData);
		// Check packages promotion requirement
		jobPackageValidationHelper.checkPackagePromotionRequirement(allJobs, msgs, summary);
		return jobPackageValidationHelper.areAllJobVersionsValid(allJobs, msgs, summary);
	}

	private boolean checkVersions(Pipeline pipeline, List<Message> msgs, String summary) {
		JobPackageValidationHelper jobPackageValidationHelper = new JobPackageValidationHelper(deploymentPackageService, getGlobalConfig());
		List<AbstractJob> allJobs = jobPackageValidationHelper.getAllJobsFromPipeline(pipeline);
		// Check packages promotion requirement
		jobPackageValidationHelper.checkPackagePromotionRequirement(allJobs, msgs, summary);
		return jobPackageValidationHelper.areAllJobVersionsValid(allJobs, msgs, summary);
	}

	/**
	 * 'now' is moved back one minute as a grace period: at 10:01:00, a one-off start at 10:00:30
	 * is accepted and one at 09:59:30 is rejected. Repeating schedules skip the start-date test.
	 * Their optional end date must be after the start and after that same grace point, and a
	 * weekly repeat needs at least one weekday selected.
	 */
	private boolean checkCron(JobCron jobCron, List<Message> msgs, String summary) {
		if(jobCron == null) {
			msgs.add(new Message(Severity.ERROR, summary, "Error, Schedule job settings are EMPTY!."));
			return false;
		}
		// Check start date
		Calendar startsOn = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MINUTE, -1);
		if(jobCron.getStartsOnDate() == null) {
			msgs.add(new Message(Severity.ERROR, summary, "Error on start date time, date value can not be empty."));
			return false;
		}
		startsOn.setTime(jobCron.getStartsOnDate());
		if(jobCron.getRepeatType() != JobCron.DOES_NOT_REPEAT) {
			if(jobCron.getEndsOnDate() != null) {
				if(jobCron.getEndsOnDate().before(startsOn.getTime())) {
					msgs.add(new Message(Severity.ERROR, "Error on End date time", "End date value must be after start date."));
					return false;
				}
				if(jobCron.getEndsOnDate().before(now.getTime())) {
					msgs.add(new Message(Severity.ERROR, "Error on End date time", "End date value must be set in future time."));
					return false;
				}
			}
			// Check week days selection
			if(jobCron.getRepeatType() == JobCron.WEEKLY) {
				if(jobCron.getRepeatsOn().isEmpty()) {
					msgs.add(new Message(Severity.ERROR, "Error on day of week selection", "At least one day of week must be selected."));
					return false;
				}
			}
		} else {
			if(startsOn.getTime().before(now.getTime())) {
				msgs.add(new Message(Severity.ERROR, "Error on start date time", "Start date value must be set in future time."));
				return false;
			}
		}
		return true;

	}

	/**
	 * Does not stop at the first unauthorized pipeline, so messages for all of them are gathered.
	 */
	private boolean checkAuthorization(JobPlanData jobPlanData, UserDetail userDetail, boolean checkRerun, List<Message> msgs, String summary) {
		boolean authorized = true;
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(!checkAuthorization(pipeline, userDetail, checkRerun, msgs, summary)) {
				authorized = false;
			}
		}
		return authorized;
	}

	/**
	 * Per job: a 'NEW VERSION' job needs package-add rights on its project. An OrchestrationJob
	 * needs run rights, and for re-runs also re-run rights, for its project and the env type of
	 * its environment. A PromotionJob needs promotion rights. Unauthorized jobs add an ERROR and
	 * the loop goes on, while an environment that cannot be loaded stops at once. The rollback
	 * pipeline is checked only when everything so far passed.
	 */
	private boolean checkAuthorization(Pipeline pipeline, UserDetail userDetail, boolean checkRerun, List<Message> msgs, String summary) {
		boolean authorized = true;
		for(PipelineStep step : pipeline.getSteps()) {
			for(AbstractJob job : step.getAllJobs()) {
				try {
					if(job.getVersion().equals("NEW VERSION")) {
						checkUserAuthorization(userDetail, Permissions.PROJECT_PKG_ADD, job.getProjectName(), null);
					}
					if(job instanceof OrchestrationJob) {
						OrchestrationJob orchestrationJob = ((OrchestrationJob)job);
						// Looked up by display name and server name; an
						// EmptyResultDataAccessException here ends the whole check with its
						// message.
						Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(orchestrationJob.getEnvironmentName(), orchestrationJob.getServerName());
						checkUserAuthorization(userDetail, Permissions.JOB_RUN_DEPLOYMENT, orchestrationJob.getProjectName(), environment.getEnvTypeName());
						if(checkRerun) {
							checkUserAuthorization(userDetail, Permissions.JOB_RERUN_DEPLOYMENT, orchestrationJob.getProjectName(), environment.getEnvTypeName());
						}
					} if(job instanceof PromotionJob) {
						PromotionJob promotionJob = ((PromotionJob)job);
						checkUserAuthorization(userDetail, Permissions.JOB_RUN_PROMOTION, promotionJob.getProjectName(), null);
					}
				} catch (EmptyResultDataAccessException e) {
					msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
					return false;
				} catch (UnauthorizedUserException e) {
					msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
					authorized = false;
				}
			}
		}
		if(authorized && pipeline.hasRollbackPipeline()) {
			authorized = checkAuthorization(pipeline.getRollbackPipeline(), userDetail, checkRerun, msgs, summary);
		}
		return authorized;
	}

	/**
	 * Null data and a plan without pipelines are reported here. Everything else is checked per
	 * pipeline, stopping at the first failure.
	 */
	private boolean checkMandatoryFields(JobPlanData jobPlanData, List<Message> msgs, String summary) {
		if(jobPlanData == null) {
			msgs.add(new Message(Severity.ERROR, summary, "Job Plan is EMPTY!"));
			return false;
		} else if(CollectionUtils.isEmpty(jobPlanData.getPipelines())) {
			msgs.add(new Message(Severity.ERROR, summary, "Job Plan has no Pipelines!"));
			return false;
		} else {
			for(Pipeline pipeline : jobPlanData.getPipelines()) {
				if(!checkMandatoryFields(pipeline, msgs, summary)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Per job: the step's action is validated by each step plugin whose type matches it. Then
	 * project name, version and, for an OrchestrationJob, target name must be non-blank, and all
	 * late properties need values unless the job allows empty ones. The action check sits inside
	 * the job loop, so it runs once per job and not at all for a step without jobs. Rollback
	 * pipelines are checked recursively.
	 */
	private boolean checkMandatoryFields(Pipeline pipeline, List<Message> msgs, String summary) {
		if(CollectionUtils.isEmpty(pipeline.getSteps())) {
			msgs.add(new Message(Severity.ERROR, summary, "Job Plan has a pipeline with no steps!"));
			return false;
		} else {
			Collection<IPluginPipelineStep> allStepPlugins = getAllStepPlugins();
			for(PipelineStep step : pipeline.getSteps()) {
				for(AbstractJob job : step.getAllJobs()) {
					// Validate the step action with the plugins that handle its type.
					AbstractStepAction stepAction = step.getAction();
					if(stepAction != null) {
						for(IPluginPipelineStep stepPlugin : allStepPlugins) {
							if(stepPlugin.isPluginType(stepAction)) {
								msgs.addAll(stepPlugin.validateAction(stepAction));
								// hasAnyError looks at the whole list, including messages added
								// before this method ran.
								if(Message.hasAnyError(msgs)) {
									return false;
								}
							}
						}
					}
					if(StringUtils.isBlank(job.getProjectName())) {
						msgs.add(new Message(Severity.ERROR, summary, "Job Plan has a job with project name in blank!"));
						return false;
					} else if(StringUtils.isBlank(job.getVersion())) {
						msgs.add(new Message(Severity.ERROR, summary, "Job Plan has a job with version in blank!"));
						return false;
					}
					if(job instanceof OrchestrationJob) {
						OrchestrationJob orchestrationJob = ((OrchestrationJob)job);
						if(StringUtils.isBlank(orchestrationJob.getTargetName())) {
							msgs.add(new Message(Severity.ERROR, summary, "Job Plan has a job with target name in blank!"));
							return false;
						} else {
							// Refreshes the job's late properties from the project or package
							// before their values are checked, so a newly required property
							// without a value fails the plan.
							updateLateProperties(orchestrationJob);
							if(CollectionUtils.isNotEmpty(orchestrationJob.getLateProperties()) && !orchestrationJob.isAllowEmptyLateProperties()) {
								for(EnvironmentProperty property : orchestrationJob.getLateProperties()) {
									if(StringUtils.isBlank(property.getValue())) {
										msgs.add(new Message(Severity.ERROR, summary, "Job Plan has late configuration remain to be configured!"));
										return false;
									}
								}
							}
						}
					}
				}
			}
			if(pipeline.hasRollbackPipeline()) {
				return checkMandatoryFields(pipeline.getRollbackPipeline(), msgs, summary);
			}
			return true;
		}
	}

	/**
	 * Rebuilds the job's late-property list from its version: project definitions for 'NEW
	 * VERSION', the latest package for 'LATEST VERSION' or 'ROLLBACK', and otherwise the named
	 * package. Values already on the job are copied onto the new entries by equal key, and keys no
	 * longer defined are dropped. Example: the job holds {A=1, C=3} and the package defines A and
	 * B, giving A=1 and B blank. A failed latest-package load leaves an empty list; any other
	 * failure leaves the job unchanged.
	 */
	private void updateLateProperties(OrchestrationJob job) {
		try {
			List<EnvironmentProperty> lateProperties = new ArrayList<EnvironmentProperty>();
			if(StringUtils.isNotBlank(job.getVersion())) {
				if(job.getVersion().equals("NEW VERSION")) {
					lateProperties.addAll(projectService.loadLateProperties(job.getProjectName(), job.getTargetName()));
				} else if(job.getVersion().equals("LATEST VERSION") || job.getVersion().equals("ROLLBACK")) {
					try {
						lateProperties.addAll(deploymentPackageService.loadLatePropertiesFromLatestPackage(job.getProjectName(), job.getTargetName()));
					} catch (Exception e) {
						log.warn(e.getMessage());
					}
				} else {
					lateProperties.addAll(deploymentPackageService.loadLateProperties(job.getProjectName(), job.getTargetName(), job.getVersion()));
				}
			}
			if(CollectionUtils.isNotEmpty(lateProperties) && CollectionUtils.isNotEmpty(job.getLateProperties())) {
				for(EnvironmentProperty selectedLateProperty : lateProperties) {
					for(EnvironmentProperty lateProperty : job.getLateProperties()) {
						if(selectedLateProperty.getKey().equals(lateProperty.getKey())) {
							selectedLateProperty.setValue(lateProperty.getValue());
						}
					}
				}
			}
			job.setLateProperties(lateProperties);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Asks the plugin service for pipelineStep plugins and keeps those implementing
	 * IPluginPipelineStep. The list is empty when none are found.
	 */
	@Override
	public Collection<IPluginPipelineStep> getAllStepPlugins() {
		Collection<IPluginPipelineStep> allStepPlugins = new ArrayList<IPluginPipelineStep>();
		Collection<IPluginFunction> plugins = PluginServiceFactory.createPluginService().getPluginsByType(PluginType.pipelineStep);
		if(CollectionUtils.isNotEmpty(plugins)) {
			for(IPluginFunction plugin : plugins) {
				if(plugin instanceof IPluginPipelineStep) {
					allStepPlugins.add((IPluginPipelineStep) plugin);
				}
			}
		}
		return allStepPlugins;
	}

	private boolean checkProject(JobPlanData jobPlanData, List<Message> msgs, String summary) {
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(!checkProject(pipeline, msgs, summary)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Project names are gathered from the pipeline and its rollback pipeline, and each is
	 * validated once. The first exception's message becomes the ERROR.
	 */
	private boolean checkProject(Pipeline pipeline, List<Message> msgs, String summary) {
		for(String projectName : getAllProjectNames(pipeline)) {
			try {
				environmentValidationService.validateProject(projectName, true);
			} catch (Exception e) {
				msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
				return false;
			} 
		}
		return true;
	}

	private boolean checkTarget(JobPlanData jobPlanData, List<Message> msgs, String summary) {
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			if(!checkTarget(pipeline, msgs, summary)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each distinct non-blank target name is split with Server.parseDisplayName and
	 * Environment.parseName. The server and then the environment on that server are validated, and
	 * the first exception stops the check with its message.
	 */
	private boolean checkTarget(Pipeline pipeline, List<Message> msgs, String summary) {
		for(String targetName : getAllTargetNames(pipeline)) {
			try {
				String serverName = Server.parseDisplayName(targetName);
				environmentValidationService.validateServer(serverName, true);
				environmentValidationService.validateEnvironment(Environment.parseName(targetName), serverName, true);
			} catch (Exception e) {
				msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
				return false;
			} 
		}
		return true;
	}

	/**
	 * Builds a zip bundle: job-plan.xml holds the plan, every plan reachable through job plan
	 * steps and every server named by server steps, plus one '<project>.zip' export per project
	 * used. The working folder is the temp zip's path with '.tmp' appended and is deleted in
	 * finally. The zip itself outlives the method and is returned as a
	 * DeleteOnCloseFileInputStream. Projects the user may not load are skipped with a log warning,
	 * and other failures are rethrown as RapidDeployException.
	 */
	@Override
	public InputStream exportJobPlan(Integer id) throws RapidDeployException {
		File tempFolder = null;
		try {
			JobPlan jobPlan = loadPlanById(id);
			JobPlanData jobPlanData = fetchJobPlanData(jobPlan, true);

			File tempZipFile = File.createTempFile(jobPlan.getName(), ".zip");
			// Only the unique path is needed here; the file is removed so that the path is free
			// until the folder is zipped into it.
			tempZipFile.delete();
			tempFolder = new File(tempZipFile.getAbsoluteFile() + ".tmp");
			tempFolder.mkdirs();
			File jobPlanFile = new File(tempFolder.getAbsolutePath() + File.separator + "job-plan.xml");

			Map<String, Server> serverStepsMap = new HashMap<>();
			XmlJobPlan xmlJobPlan = new XmlJobPlan(jobPlan, jobPlanData);

			Map<String, Entry<JobPlan, JobPlanData>> jobPlanStepsMap = new HashMap<>();
			findJobPlanSteps(jobPlanStepsMap, jobPlanData);
			findServerSteps(serverStepsMap, jobPlanData);

			Set<String> projectNames = getProjectNames(jobPlanData);
			// Called plans add their own server steps and projects, so the bundle holds what the
			// nested plans need as well.
			for(Map.Entry<JobPlan, JobPlanData> entry : jobPlanStepsMap.values()) {
				xmlJobPlan.getJobPlanSteps().add(new XmlJobPlan(entry.getKey(), entry.getValue()));
				findServerSteps(serverStepsMap, entry.getValue());
				projectNames.addAll(getProjectNames(entry.getValue()));
			}

			for(Server server : serverStepsMap.values()) {
				xmlJobPlan.getServerSteps().add(new XmlServer(server));
			}
			ObjectToXMLFileWriter.objectToXml(xmlJobPlan, jobPlanFile, true, null, false);

			for(String projectName : projectNames) {
				try {
					Project project = projectService.loadProjectByName(projectName, true, false, false);
					projectService.exportProject(project, null, new File(tempFolder.getAbsolutePath() + File.separator + projectName + ".zip"));
				} catch(UnauthorizedUserException e) {
					log.warn(e.getMessage());
				}
			}

			ZipArchiveFileHelper.zipFolder(tempFolder.getAbsolutePath(),
					new FileOutputStream(tempZipFile), false, false);
			return new DeleteOnCloseFileInputStream(tempZipFile);
		} catch (RapidDeployException e) {
			throw e;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RapidDeployException(e.getMessage(), e);
		} finally {
			FileUtils.deleteQuietly(tempFolder);
		}
	}

	/**
	 * Recursively follows job plan steps by plan name among the current user's plans, keyed by
	 * name. Each entry is stored before recursing, so every name is visited once and call cycles
	 * end. Names not visible to the user, or whose data is null, are skipped, and only the steps
	 * of top-level pipelines are searched.
	 */
	private void findJobPlanSteps(Map<String, Entry<JobPlan, JobPlanData>> stepJobPlans, JobPlanData jobPlanData) {
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			for(PipelineStep step : pipeline.getSteps()) {
				if(step.getAction() instanceof AbtractJobPlanStepAction) {
					AbtractJobPlanStepAction stepAction = (AbtractJobPlanStepAction) step.getAction();
					if(!stepJobPlans.containsKey(stepAction.getJobPlanName())) {
						JobPlan stepJobPlan = findMyPlanByName(stepAction.getJobPlanName());
						if(stepJobPlan != null) {
							JobPlanData stepJobPlanData = fetchJobPlanData(stepJobPlan, true);
							if(stepJobPlanData != null) {
								stepJobPlans.put(stepAction.getJobPlanName(), new AbstractMap.SimpleEntry<JobPlan, JobPlanData>(stepJobPlan, stepJobPlanData));
								findJobPlanSteps(stepJobPlans, stepJobPlanData);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Records each server named by a server step action once, by name. A name with no stored
	 * server is left out of the map.
	 */
	private void findServerSteps(Map<String, Server> stepServers, JobPlanData jobPlanData) {
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			for(PipelineStep step : pipeline.getSteps()) {
				if(step.getAction() instanceof AbstractServerStepAction) {
					AbstractServerStepAction stepAction = (AbstractServerStepAction) step.getAction();
					if(!stepServers.containsKey(stepAction.getServerName())) {
						try {
							stepServers.put(stepAction.getServerName(), serverRepository.findByName(stepAction.getServerName()));
						} catch(EmptyResultDataAccessException e) {
						}
					}
				}
			}
		}
	}

	private Set<String> getProjectNames(JobPlanData jobPlanData) {
		Set<String> projectsSet = new HashSet<String>();
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			projectsSet.addAll(getAllProjectNames(pipeline));
		}
		return projectsSet;
	}

	/**
	 * Includes the rollback pipeline recursively; duplicates collapse in the set.
	 */
	private Set<String> getAllProjectNames(Pipeline pipeline) {
		Set<String> projectsSet = new HashSet<String>();
		for(PipelineStep step : pipeline.getSteps()) {
			for(AbstractJob job : step.getAllJobs()) {
				projectsSet.add(job.getProjectName());
			}
		}
		if(pipeline.getRollbackPipeline() != null) {
			projectsSet.addAll(getAllProjectNames(pipeline.getRollbackPipeline()));
		}
		return projectsSet;
	}

	/**
	 * Uses AbstractJob.getTargetName so that every job type is handled. Blank names are skipped
	 * and rollback targets are included.
	 */
	private Collection<String> getAllTargetNames(Pipeline pipeline) {
		Collection<String> targetsSet = new HashSet<>();
		for(PipelineStep step : pipeline.getSteps()) {
			for(AbstractJob job : step.getAllJobs()) {
				if(StringUtils.isNotBlank(AbstractJob.getTargetName(job))) {
					targetsSet.add(AbstractJob.getTargetName(job));
				}
			}
		}
		if(pipeline.getRollbackPipeline() != null) {
			targetsSet.addAll(getAllTargetNames(pipeline.getRollbackPipeline()));
		}
		return targetsSet;
	}

	/**
	 * Unzips into a temp folder, requires job-plan.xml at its root and restores from it. A name
	 * clash does not fail the import: '_' and a date string from the global config are appended to
	 * the name. The folder is deleted and the input stream closed in every case, and errors are
	 * returned as messages.
	 */
	@Override
	public List<Message> importJobPlan(InputStream is) {
		List<Message> msgs = new ArrayList<>();
    	File tempFolder = null;
		try {
			tempFolder = File.createTempFile("folder", ".tmp");
			tempFolder.delete();
			tempFolder.mkdirs();

			ZipArchiveFileHelper.unZipFile(is, tempFolder.getAbsolutePath());
			File jobPlanFile = new File(tempFolder.getAbsolutePath() + File.separator + "job-plan.xml");
			if(!jobPlanFile.exists()) {
				throw new RapidDeployException("Job Plan metadata file not FOUND on exported package!");
			}
    		XmlJobPlan xmlJobPlan = XMLFileToObjectReader.xmlToObject(XmlJobPlan.class, jobPlanFile);
			try {
				jobPlanRepository.checkPlanName(xmlJobPlan.getName());
			} catch(UniqueNameException e) {
				xmlJobPlan.setName(xmlJobPlan.getName() + "_" + getGlobalConfig().createDateForLogName());
			}
			restoreJobPlan(xmlJobPlan, tempFolder, msgs);
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Import Job Plan", "ERROR: " + e.getMessage()));
		} finally {
			FileUtils.deleteQuietly(tempFolder);
			IOUtils.closeQuietly(is);
		}
		return msgs;		
	}

	/**
	 * Updates in place the stored plan with the same name and security name, replacing description
	 * and contents and leaving projects and servers alone. Without a match, the plan is created as
	 * new, and no projects are imported because no folder is given. Inside this method the
	 * parameter named log hides the class's static logger.
	 */
	@Override
	public void restoreJobPlan(XmlJobPlan xmlJobPlan, RapidDeployLog log) {
		JobPlan jobPlan = null;
		List<JobPlan> jobPlans = jobPlanRepository.findManyByName(xmlJobPlan.getName());
		if(CollectionUtils.isNotEmpty(jobPlans)) {
			for(JobPlan storedPlan : jobPlans) {
				if(Strings.CS.equals(storedPlan.getName(), xmlJobPlan.getName())
						&& Strings.CS.equals(storedPlan.getSecurityName(), xmlJobPlan.getSecurityName())) {
					jobPlan = storedPlan;
					break;
				}
			}
		}
		if(jobPlan != null) {
			jobPlan.setDescription(xmlJobPlan.getDescription());
			JobPlanData jobPlanData = new JobPlanData();
			jobPlanData.setExecutionPolicy(xmlJobPlan.getExecutionPolicy());
			jobPlanData.setBlueprintData(xmlJobPlan.getBlueprintData());
			for(Pipeline pipeline : xmlJobPlan.getPipelines()) {
				jobPlanData.addPipeline(pipeline);
			}
			attachJobPlanData(jobPlan, jobPlanData);
			jobPlanRepository.save(jobPlan);
			log.logMessage(new Message(Severity.INFO, "Restore Job Plan", "Plan [" + jobPlan.getName() + "] was sucessfully saved."));
		} else {
			List<Message> msgs = new ArrayList<>();
			restoreJobPlan(xmlJobPlan, null, msgs);
			log.logMessages(msgs);
		}
	}

	@Override
	public Set<String> importJobPlan(XmlJobPlan xmlJobPlan, List<Message> msgs) {
		return restoreJobPlan(xmlJobPlan, null, msgs);
	}

	/**
	 * Creates the plan tree first. Only when a folder is given, it then imports each used project
	 * from '<project>.zip' unless the name is already taken. Finally it restores each bundled
	 * server for which validatebyName returns false. Any exception adds an ERROR, and the project
	 * names collected up to that point are still returned.
	 */
	private Set<String> restoreJobPlan(XmlJobPlan xmlJobPlan, File tempFolder, List<Message> msgs) {
		Set<String> projectNames = new HashSet<>();
		try {
			msgs.addAll(restoreJobPlan(xmlJobPlan, projectNames));
			if(tempFolder != null) {
				for(String projectName : projectNames) {
					try {
						// Throws UniqueNameException when a project with this name exists; that
						// case is reported as INFO and skips the import.
						projectRepository.checkProjectName(projectName);
						File projectFile = new File(tempFolder + File.separator + projectName + ".zip");
						if(projectFile.exists()) {
							msgs.addAll(projectService.importProject(projectFile));
						} else {
							msgs.add(new Message(Severity.WARNING, "Restore Project", "Project [" + projectName + "] data NOT found and CANNOT be imported."));
						}
					} catch(UnauthorizedUserException e) {
						log.warn(e.getMessage());
						msgs.add(new Message(Severity.WARNING, "Restore Project", "ERROR: " + e.getMessage() + ", Project [" + projectName + "] CANNOT be imported."));
					} catch (UniqueNameException e) {
						msgs.add(new Message(Severity.INFO, "Restore Project", "Project [" + projectName + "] already exist."));	
					}
				}
			}
			for(XmlServer xmlServer : xmlJobPlan.getServerSteps()) {
				if(!serverService.validatebyName(xmlServer.getDisplayname(), false)) {
					serverService.restoreServer(xmlServer, msgs);
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Restore Job Plan", "ERROR: " + e.getMessage()));
		}
		return projectNames;
	}

	/**
	 * Inserts the plan, then its nested plans depth-first, each only when its name is free; a
	 * taken name keeps the stored plan and adds an INFO. Project names of every inserted plan go
	 * into the shared set. Relinking runs after the nested plans are inserted, so step references
	 * can resolve to the plans just created.
	 */
	private List<Message> restoreJobPlan(XmlJobPlan xmlJobPlan, Set<String> projectNames) throws UniqueNameException {
		List<Message> msgs = new ArrayList<>();
		JobPlan jobPlan = new JobPlan();
		jobPlan.setName(xmlJobPlan.getName());
		jobPlan.setDescription(xmlJobPlan.getDescription());
		// Ownership is remapped to the importer. A plan with a security name is owned by the
		// current user, or by that user's group of the same name if there is one, and a disabled
		// user leaves it unset. A plan exported without a security name is not given one here.
		if(StringUtils.isNotBlank(xmlJobPlan.getSecurityName())) {
			UserDetail user = loadCurrentUser();
			if(user.isEnabled()) {
				jobPlan.setSecurityName(user.getUsername());
				if(CollectionUtils.isNotEmpty(user.getGroups())) {
					for(Group group : user.getGroups()) {
						if(Strings.CS.equals(group.getName(), xmlJobPlan.getSecurityName())) {
							jobPlan.setSecurityName(group.getName());
							break;
						}
					}
				}
			} else {
				jobPlan.setSecurityName(null);
			}
		}
		JobPlanData jobPlanData = new JobPlanData();
		jobPlanData.setExecutionPolicy(xmlJobPlan.getExecutionPolicy());
		jobPlanData.setBlueprintData(xmlJobPlan.getBlueprintData());
		for(Pipeline pipeline : xmlJobPlan.getPipelines()) {
			jobPlanData.addPipeline(pipeline);
		}
		attachJobPlanData(jobPlan, jobPlanData);
		// insertPlan raises UniqueNameException on a name clash, which propagates to the caller.
		// The InputStream import makes the top-level name unique beforehand.
		jobPlanRepository.insertPlan(jobPlan);
		msgs.add(new Message(Severity.INFO, "Restore Job Plan", "Job Plan [" + jobPlan.getName() + "] was sucessfully created."));
		projectNames.addAll(getProjectNames(jobPlanData));
		for(XmlJobPlan xmlJobPlanStep : xmlJobPlan.getJobPlanSteps()) {
			try {
				jobPlanRepository.checkPlanName(xmlJobPlanStep.getName());
				msgs.addAll(restoreJobPlan(xmlJobPlanStep, projectNames));
			} catch(UniqueNameException e) {
				msgs.add(new Message(Severity.INFO, "Restore Job Plan", "Job Plan [" + xmlJobPlanStep.getName() + "] already exist."));
			}
		}
		// Steps that call another job plan carry the id exported with them. Re-point them by name
		// to the plans the importing user can see, and save the plan again if any id changed.
		if(relinkJobPlanSteps(jobPlanData, msgs)) {
			attachJobPlanData(jobPlan, jobPlanData);
			jobPlanRepository.save(jobPlan);
		}
		return msgs;		
	}

	/**
	 * Corrects the plan ids stored on job plan steps of {@code jobPlanData} against the plans
	 * visible to the importing user. Only plans matched by <em>name</em> are re-pointed; a step
	 * whose plan is not found is reported and left untouched.
	 *
	 * @return {@code true} when at least one step id was re-pointed.
	 */
	boolean relinkJobPlanSteps(JobPlanData jobPlanData, List<Message> msgs) {
		boolean changed = false;
		// Only steps of the top-level pipelines are examined.
		for(Pipeline pipeline : jobPlanData.getPipelines()) {
			for(PipelineStep step : pipeline.getSteps()) {
				if(!(step.getAction() instanceof JobPlanExecStepAction)) {
					continue;
				}
				JobPlanExecStepAction stepAction = (JobPlanExecStepAction) step.getAction();
				if(StringUtils.isBlank(stepAction.getJobPlanName())) {
					continue;
				}
				// Looked up among the current user's plans, so a plan of the same name that the
				// user cannot see is not linked.
				JobPlan local = findMyPlanByName(stepAction.getJobPlanName());
				if(local == null) {
					msgs.add(new Message(Severity.WARNING, "Restore Job Plan", "Job Plan [" + stepAction.getJobPlanName()
							+ "] called by a step was not found; the step keeps the exported Id=" + stepAction.getJobPlanId()
							+ " and is resolved by name when it runs."));
					continue;
				}
				if(!local.getId().equals(stepAction.getJobPlanId())) {
					stepAction.setJobPlanId(local.getId());
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Builds a tree of root, then 'PipelineN' numbered from 1 in list order, then project, then
	 * artifact. Within a pipeline, the first job naming a project decides its artifact, and the
	 * TreeMap sorts projects by name. Keyword versions become package file names tagged '
	 * (LATEST)' or ' (NEW)', and a concrete version becomes its package file name. When no package
	 * is found or the lookup throws, the raw version string is shown. A null plan gives an empty
	 * root.
	 */
	@Override
	public ViewNode buildArtifactDependencyTreeView(JobPlan jobPlan, JobPlanData jobPlanData) {
		ViewNode root = new ViewNode();
		if(jobPlan != null) {
			root.setName(jobPlan.getName());
			root.setDescription(jobPlan.getDescription());
			if(jobPlanData != null) {
				int counter = 1;
				for(Pipeline pipeline : jobPlanData.getPipelines()) {
					ViewNode pipelineNode = new ViewNode("Pipeline" + counter, "Pipeline" + counter);
					root.add(pipelineNode);
					Map<String, String> versionsMap = new TreeMap<>();
					for(PipelineStep step : pipeline.getSteps()) {
						for(AbstractJob job : step.getAllJobs()) {
							String projectName = job.getProjectName();
							if(StringUtils.isNotBlank(projectName) && !versionsMap.containsKey(projectName)) {
								String version = job.getVersion();
								if(StringUtils.isNotBlank(version)) {
									String artifactName = version;
									try {
										if(version.equals("LATEST VERSION") || version.equals("ROLLBACK")) {
											DeploymentPackage jobPackage = deploymentPackageService.fetchLatestDeploymentPackage(projectName, AbstractJob.getTargetName(job));
											if(jobPackage != null) {
												artifactName = jobPackage.getPackageFileName() + " (LATEST)";
											}
										} else if(version.equals("NEW VERSION")) {
											DeploymentPackage jobPackage = deploymentPackageService.getNewDeploymentPackage(projectName);
											if(jobPackage != null) {
												artifactName = jobPackage.getPackageFileName() + " (NEW)";
											}
										} else {
											DeploymentPackage jobPackage = deploymentPackageService.fetchDeploymentPackage(projectName, AbstractJob.getTargetName(job), version);
											if(jobPackage != null) {
												artifactName = jobPackage.getPackageFileName();
											}
										}
										versionsMap.put(projectName, artifactName);
									} catch(Exception e) {
										log.error(e.getMessage(), e);
										versionsMap.put(projectName, artifactName);
									}
								}
							}
						}
					}
					for(Entry<String, String> versionEntry : versionsMap.entrySet()) {
						// Labels are shortened with StringUtils.abbreviate, and the full text is
						// passed alongside. A 25-character project name shows as its first 17
						// characters plus '...'.
						ViewNode projectNode = new ViewNode(StringUtils.abbreviate(versionEntry.getKey(), 20), versionEntry.getKey());
						projectNode.add(new ViewNode(StringUtils.abbreviate(versionEntry.getValue(), 50), versionEntry.getValue(), true, true));
						pipelineNode.add(projectNode);
					}
					counter++;
				}
			}
		}
		return root;
	}

	/**
	 * Checks the reschedule permission before anything else. It then requires an existing pipeline
	 * job, a valid cron and no blackout conflict for the new schedule. The schedule is written
	 * onto both the pipeline and the job request before the handler's reschedule runs, and a
	 * handler failure returns an ERROR without the INFO.
	 */
	@Override
	public List<Message> reschedulePipeline(Integer id, JobCron jobCron) {
    	if(log.isDebugEnabled()) {
    		log.debug("rescheduleJob");
    	}
    	checkCurrentUserAuthorization(Permissions.JOB_RESCHEDULE);

    	List<Message> msgs = new ArrayList<Message>();
		JobRequest jobRequest = jobRequestRepository.findById(id, true);
		String failureSummary = "Reschedule Pipeline Job failure";
		if(jobRequest == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job not found by ID [" + id + "]"));
			return msgs;
		}
		// Check if Pipeline Job
		if(!(jobRequest instanceof PipelineJobRequest)) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "The previous job is not a pipeline job."));
			return msgs;
		}
		PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
		Pipeline pipeline = pipelineJobRequest.getPipeline();

		// Do checks
		if(checkCron(jobCron, msgs, failureSummary) 
				&& checkBlackoutPeriods(pipeline, jobCron, msgs, failureSummary)) {
			try {
				pipeline.setCronStartDate(jobCron.getStartsOnDate());
				pipeline.setCronValue(jobCron.getCronValue());
				pipeline.setCronEndDate(jobCron.getEndsOnDate());
		    	JobHandler<?> job = jobHandlerFactory.create(jobRequest);
		    	job.getJobRequest().setScheduledDate(jobCron.getStartsOnDate());
		    	job.getJobRequest().setCronValue(jobCron.getCronValue());
		    	job.getJobRequest().setCronEndDate(jobCron.getEndsOnDate());
		    	job.reschedule();
			} catch (JobHandlerException e) {
				msgs.add(new Message(Severity.ERROR, failureSummary, "ERROR, " + e.getMessage()));
				return msgs;
			}
			msgs.add(new Message(Severity.INFO, "Reschedule Pipeline Job", "INFO, Job ID [" + id + "] was rescheduled succesfully."));
		}

		return msgs;
	}

	/**
	 * Starts a new, independent pipeline job from the stored pipeline of an earlier job that
	 * passes the full re-run checks. Its schedule is cleared so that it runs now. It keeps the
	 * original's plan id, name, failure pipelines and note, but has no parent and no variables.
	 */
	@Override
	public List<Message> rerunPipeline(Integer id) {
    	List<Message> msgs = new ArrayList<Message>();
    	String failureSummary = "Re-run Pipeline Job failure";
		if(id == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job ID is empty."));
			return msgs;
		}
		JobRequest jobRequest = jobRequestRepository.findById(id, true);
		if(jobRequest == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job not found by ID [" + id + "]"));
			return msgs;
		}
		if(isJobReRunnable(msgs, jobRequest, false)) {
			PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
			Pipeline pipeline = pipelineJobRequest.getPipeline();
			if(pipeline.getCronStartDate() != null) {
				pipeline.setCronStartDate(null);
				pipeline.setCronValue(null);
				pipeline.setCronEndDate(null);
			}
			pipeline.clear();
			requestPipelineJob(pipelineJobRequest.getJobPlanId(), pipelineJobRequest.getJobPlanName(), pipeline,
					pipelineJobRequest.getFailurePipelines(), loadCurrentUser(), null, false, null, pipelineJobRequest.getNote(), null, msgs, "Re-run Pipeline Job Request");
		}
    	return msgs;
    }

	/**
	 * Cheap checks come first: the job must be a pipeline job started by the current user (exact
	 * username match), must have a pipeline, and must be neither a failure nor a rollback job.
	 * With quick set it stops there; otherwise the full pipeline validation runs, including the
	 * re-run permission.
	 */
	@Override
	public boolean isJobReRunnable(List<Message> msgs, JobRequest jobRequest, boolean quick) {
		if(msgs == null) {
			msgs = new ArrayList<>();
		}
		UserDetail currentUser = loadCurrentUser();
		String summary = "Re-run Pipeline Job Failure";
		// Check if Pipeline Job
		if(!(jobRequest instanceof PipelineJobRequest)) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is not a pipeline job."));
			return false;
		}
		if(!jobRequest.getUserName().equals(currentUser.getUsername())) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job not belong to current user."));
			return false;
		}
		PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
		if(pipelineJobRequest.getPipeline() == null) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job has no Pipeline configured."));
			return false;
		}
		if(pipelineJobRequest.isFailure()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is a failure pipeline and cannot be re-run."));
			return false;
		}
		if(pipelineJobRequest.isRollback()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is a rollback pipeline and cannot be re-run."));
			return false;
		}
    	if(!quick) {
			return validatePipelineForExecution(pipelineJobRequest, null, null, currentUser, summary, msgs);
    	} else {
    		return true;
    	}
	}

	/**
	 * Resubmits the same job request rather than creating a new one. The schedule and the
	 * failure-pipeline ids on its steps and jobs are cleared, and downstream requests are reset
	 * first. The status then goes back to SUBMITTED and the handler is asked to request it, with
	 * errors returned as ERROR messages.
	 */
	@Override
	public List<Message> retryPipeline(Integer id) {
    	List<Message> msgs = new ArrayList<Message>();
    	String failureSummary = "Re-try Pipeline job failure";
		if(id == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job ID is empty."));
			return msgs;
		}
		JobRequest jobRequest = jobRequestRepository.findById(id, true);
		if(jobRequest == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job not found by ID [" + id + "]"));
			return msgs;
		}
		if(isJobRetriable(msgs, jobRequest, false)) {
			PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
			Pipeline pipeline = pipelineJobRequest.getPipeline();
			if(pipeline.getCronStartDate() != null) {
				pipeline.setCronStartDate(null);
				pipeline.setCronValue(null);
				pipeline.setCronEndDate(null);
			}
			for(PipelineStep step : pipeline.getSteps()) {
				step.setFailurePipelineId(null);
				for(AbstractJob job : step.getAllJobs()) {
					job.setFailurePipelineId(null);
				}
			}
			try {
				retryNextPipelines(pipelineJobRequest);
				pipelineJobRequest.setStatus(JobStatus.SUBMITTED);
				PipelineJobHandler job = (PipelineJobHandler) jobHandlerFactory.create(pipelineJobRequest);
				job.request();
				msgs.add(new Message(Severity.INFO, "Retry Pipeline Job Request", "INFO: Retry for Job Id [" + job.getJobRequestId() + "] has been requested: " + job.getJobRequest().getDescription()));
			} catch (JobHandlerException e) {
				log.error("Pipeline Request Failed, Msg: " + e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, failureSummary, "ERROR: " + e.getMessage()));
			} catch (Exception e) {
				log.error("Pipeline Request Failed, Msg: " + e.getMessage(), e);
				msgs.add(new Message(Severity.ERROR, failureSummary, "ERROR: " + e.getMessage()));
			}
		}
    	return msgs;
    }

	/**
	 * Walks the requests findParentJobs returns for this id, skipping failure and rollback jobs.
	 * Each one not yet completed gets its schedule and failure-pipeline ids cleared and is saved
	 * as BATCHED. The walk recurses into every non-failure, non-rollback request, completed or
	 * not.
	 */
	private void retryNextPipelines(PipelineJobRequest pipelineJobRequest) {
		Collection<JobRequest> nextJobRequests = jobRequestRepository.findParentJobs(pipelineJobRequest.getId());
		if(CollectionUtils.isNotEmpty(nextJobRequests)) {
			for(JobRequest nextJobRequest : nextJobRequests) {
				if(nextJobRequest instanceof PipelineJobRequest) {
					PipelineJobRequest nextPipelineJobRequest = (PipelineJobRequest) nextJobRequest;
					if(!nextPipelineJobRequest.isFailure() && !nextPipelineJobRequest.isRollback()) {
						if(!nextPipelineJobRequest.getStatus().isCompleted()) {
							Pipeline pipeline = nextPipelineJobRequest.getPipeline();
							if(pipeline.getCronStartDate() != null) {
								pipeline.setCronStartDate(null);
								pipeline.setCronValue(null);
								pipeline.setCronEndDate(null);
							}
							for(PipelineStep step : pipeline.getSteps()) {
								step.setFailurePipelineId(null);
								for(AbstractJob job : step.getAllJobs()) {
									job.setFailurePipelineId(null);
								}
							}
							nextPipelineJobRequest.setStatus(JobStatus.BATCHED);
							jobRequestRepository.save(nextPipelineJobRequest, true);
						}
						retryNextPipelines(nextPipelineJobRequest);
					}
				}
			}
		}
	}

	/**
	 * Besides the ownership and type checks shared with re-run, retry needs a job that finished
	 * with an error or was cancelled. It also needs a pipeline with retry enabled and no scheduled
	 * date on the request.
	 */
	@Override
	public boolean isJobRetriable(List<Message> msgs, JobRequest jobRequest, boolean quick) {
		if(msgs == null) {
			msgs = new ArrayList<>();
		}
		UserDetail currentUser = loadCurrentUser();
		String summary = "Re-try Pipeline Job Failure";
		// Check if Pipeline Job
		if(!(jobRequest instanceof PipelineJobRequest)) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is not a pipeline job."));
			return false;
		}
		if(!jobRequest.getUserName().equals(currentUser.getUsername())) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job not belong to current user."));
			return false;
		}
		if (!jobRequest.getStatus().isFinishedWithError() && !jobRequest.getStatus().isCancelled()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is not finished with errors."));
			return false;
		}
		PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
		if(pipelineJobRequest.getPipeline() == null) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job has no Pipeline configured."));
			return false;
		}
		Pipeline pipeline = pipelineJobRequest.getPipeline();
		if(!pipeline.isRetryEnabled()) {
			msgs.add(new Message(Severity.ERROR, summary, "The pipeline Job is not allowed to be retried from last execution point."));
			return false;
		}
		if(pipelineJobRequest.getScheduledDate() != null) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job was scheduled and cannot be re-tried."));
			return false;
		}
		if(pipelineJobRequest.isFailure()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is a failure pipeline and cannot be re-tried."));
			return false;
		}
		if(pipelineJobRequest.isRollback()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is a rollback pipeline and cannot be re-tried."));
			return false;
		}
    	if(!quick) {
			return validatePipelineForExecution(pipelineJobRequest, null, null, currentUser, summary, msgs);
    	} else {
    		return true;
    	}
	}

	/**
	 * Requests the rollback pipeline of a completed job as a child of that job. It carries the
	 * job's variables and failure pipelines, but no note.
	 */
	@Override
	public List<Message> rollbackPipeline(Integer id) {
    	List<Message> msgs = new ArrayList<Message>();
    	String failureSummary = "Rollback Pipeline job failure";
		if(id == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job ID is empty."));
			return msgs;
		}
		JobRequest jobRequest = jobRequestRepository.findById(id, true);
		if(jobRequest == null) {
			msgs.add(new Message(Severity.ERROR, failureSummary, "Pipeline job not found by ID [" + id + "]"));
			return msgs;
		}
		if(isJobRollbackable(msgs, jobRequest, false)) {
			PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
			Pipeline rollbackPipeline = pipelineJobRequest.getPipeline().getRollbackPipeline();
			requestPipelineJob(pipelineJobRequest.getJobPlanId(), pipelineJobRequest.getJobPlanName(), rollbackPipeline,
					pipelineJobRequest.getFailurePipelines(), loadCurrentUser(), id, false, null, null, pipelineJobRequest.getJobVariables(), msgs,
					"Rollback Pipeline Job Request");
		}
		return msgs;
	}

	/**
	 * Requires a pipeline job owned by the current user that has completed and has a rollback
	 * pipeline. The full check then refuses a rollback that is already running or has already
	 * completed.
	 */
	@Override
	public boolean isJobRollbackable(List<Message> msgs, JobRequest jobRequest, boolean quick) {
		if(msgs == null) {
			msgs = new ArrayList<>();
		}
		UserDetail currentUser = loadCurrentUser();
		String summary = "Rollback Pipeline Job Failure";
		// Check if Pipeline Job
		if(!(jobRequest instanceof PipelineJobRequest)) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is not a pipeline job."));
			return false;
		}
		if(!jobRequest.getUserName().equals(currentUser.getUsername())) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job not belong to current user."));
			return false;
		}
		if(!jobRequest.getStatus().isCompleted()) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job is not completed successfully."));
			return false;
		}
		PipelineJobRequest pipelineJobRequest = (PipelineJobRequest) jobRequest;
		if(pipelineJobRequest.getPipeline() == null) {
			msgs.add(new Message(Severity.ERROR, summary, "The previous job has no Pipeline configured."));
			return false;
		}
		if(pipelineJobRequest.getPipeline().getRollbackPipeline() == null) {
			msgs.add(new Message(Severity.ERROR, summary, "The pipeline Job has not Rollback pipeline configured."));
			return false;
		}
    	if(!quick) {
			return validatePipelineForRollback(pipelineJobRequest, null, currentUser, summary, msgs);
    	} else {
    		return true;
    	}
	}

}
