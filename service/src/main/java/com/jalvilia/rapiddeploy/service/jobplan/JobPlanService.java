/*
 * Declares the job plan operations: loading and finding plans, creating, updating and deleting
 * them with their plan data, running and scheduling them, importing and exporting them, and
 * rerunning, retrying or rolling back pipeline runs. The interface-level Transactional annotation
 * makes SUPPORTS the default, so a method joins a caller's transaction if one exists but starts
 * none, and noRollbackFor Exception keeps exceptions from marking that transaction for rollback.
 * Methods that write are overridden with REQUIRED. Many methods report their outcome as a list of
 * Message values instead of throwing.
 */
package com.jalvilia.rapiddeploy.service.jobplan;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ViewNode;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** JobPlan service - manage, run, schedule, import and export job plans */
@Transactional(
    propagation = Propagation.SUPPORTS,
    noRollbackFor = {Exception.class})
public interface JobPlanService extends RapidDeployService, LazyModelService<JobPlan> {

  // Interface fields are implicitly public, static and final, so this name is a shared constant
  // for implementations and callers.
  String JOB_PLAN_XML = "job-plan.xml";

  JobPlan loadPlanById(Integer planId);

  // REQUIRED overrides the interface default, so the update runs inside a transaction, starting
  // one when the caller has none.
  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> updatePlan(JobPlan jobPlan, JobPlanData jobPlanData);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> createPlan(JobPlan jobPlan, JobPlanData jobPlanData);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> deletePlan(JobPlan jobPlan);

  void attachJobPlanData(JobPlan jobPlan, JobPlanData jobPlanData);

  JobPlanData fetchJobPlanData(JobPlan jobPlan, boolean lock);

  @Transactional(propagation = Propagation.REQUIRED)
  void insertPlan(JobPlan jobPlan);

  @Transactional(propagation = Propagation.REQUIRED)
  void updatePlan(JobPlan jobPlan);

  @Transactional(propagation = Propagation.REQUIRED)
  void removePlan(JobPlan jobPlan);

  // Methods without their own annotation, such as these finders, run under the SUPPORTS default
  // and use a transaction only when the caller already has one.
  List<JobPlan> retrievedAllPlans();

  Collection<JobPlan> findAll();

  Collection<JobPlan> findAllByName(final String taskName);

  Collection<JobPlan> findMyPlans();

  JobPlan findMyPlanByName(final String jobPlanName);

  JobPlan findMyPlanById(Integer planId);

  JobPlan resolveStepJobPlan(
      String jobPlanName, Integer jobPlanId, UserDetail userDetail, List<Message> messages);

  Collection<JobPlan> findMyPlansByProject(String projectName);

  Collection<JobPlan> findMyPlansByServer(final String serverName);

  Collection<JobPlan> findMyPlansByEnvironment(String projectName, String envName);

  // Three overloads share this name: two return messages, and the third returns a list of
  // integers.
  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> runJobPlan(
      Integer jobPlanId, JobPlanData jobPlanData, String userName, String description);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> runJobPlan(Integer jobPlanId, String userName, String description);

  // REQUIRES_NEW suspends any caller transaction and runs in a fresh one, so its commit or
  // rollback does not depend on the caller; it takes a caller's message list instead of returning
  // one.
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  List<Integer> runJobPlan(
      Integer jobPlanId, UserDetail userDetail, List<Message> stepPlanMessages);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> scheduleJobPlan(
      Integer jobPlanId, JobPlanData jobPlanData, String userName, JobCron jobCron);

  // The only method here that declares a checked exception; the others report problems through
  // messages or return values.
  InputStream exportJobPlan(Integer jobPlanId) throws RapidDeployException;

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> importJobPlan(InputStream inputStream);

  ViewNode buildArtifactDependencyTreeView(JobPlan jobPlan, JobPlanData jobPlanData);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> reschedulePipeline(Integer jobPlanId, JobCron jobCron);


  // Returns a single Integer and, like the step overload of runJobPlan, takes the caller's message
  // list.
  @Transactional(propagation = Propagation.REQUIRED)
  Integer runFailurePipeline(
      PipelineJobRequest jobRequest, String error, UserDetail userDetail, Set<JobVariable> variables, List<Message> messages);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> rerunPipeline(Integer jobRequestId);

  // Each of these checks takes the message list, the request and a fail flag, and answers with a
  // boolean; they carry no annotation, so they run under the SUPPORTS default.
  boolean isJobReRunnable(List<Message> messages, final JobRequest request, boolean fail);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> retryPipeline(Integer jobRequestId);

  boolean isJobRetriable(List<Message> messages, final JobRequest request, boolean fail);

  @Transactional(propagation = Propagation.REQUIRED)
  List<Message> rollbackPipeline(Integer jobRequestId);

  boolean isJobRollbackable(List<Message> messages, final JobRequest request, boolean fail);

  @Transactional(propagation = Propagation.REQUIRED)
  void restoreJobPlan(XmlJobPlan job, RapidDeployLog jobPlanLog);

  // Unlike the stream overload, this one takes an already parsed XmlJobPlan and the caller's
  // message list, and returns a set of strings.
  @Transactional(propagation = Propagation.REQUIRED)
  Set<String> importJobPlan(XmlJobPlan xmlJob, List<Message> messages);

  Collection<IPluginPipelineStep> getAllStepPlugins();
}
