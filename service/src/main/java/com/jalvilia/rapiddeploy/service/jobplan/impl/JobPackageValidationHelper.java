/*
 * Validates the jobs of a job plan against the deployment packages they name, in two separate
 * checks that both report through a shared message list under a caller-supplied summary. Callers
 * first flatten the plan with getAllJobsFromAllPipelines, which also walks each rollback pipeline,
 * then pass that list on. areAllJobVersionsValid resolves each job's package and data dictionary,
 * caching them per call, and stops at the first invalid job. checkPackagePromotionRequirement
 * builds a project-to-version map of promotion flags from promotion and live orchestration jobs
 * and adds one warning if any flag is true.
 */
package com.jalvilia.rapiddeploy.service.jobplan.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.PackageNoFoundException;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the package service used to resolve job versions and the global config consulted for
 * whether failed packages may be used.
 */
public class JobPackageValidationHelper {

    private DeploymentPackageService deploymentPackageService;
    private GlobalConfig globalConfig;

    public JobPackageValidationHelper(final DeploymentPackageService deploymentPackageService, GlobalConfig globalConfig) {
        this.deploymentPackageService = deploymentPackageService;
        this.globalConfig = globalConfig;
    }

    /**
     * Scans every project and version in the map and returns true if any flag is exactly true; a
     * null flag counts as false, and an empty map gives false.
     */
    private boolean warningMessageShouldBeAdded(Map<String, Map<String, Boolean>> packagesNeededPromotion) {
        boolean addPackagePromotionMessage = false;
        for (String projectName : packagesNeededPromotion.keySet()) {
            for (String version : packagesNeededPromotion.get(projectName).keySet()) {
                if (packagesNeededPromotion.get(projectName).get(version) != null && packagesNeededPromotion.get(projectName).get(version).equals(true)) {
                    addPackagePromotionMessage = true;
                }
            }
        }
        return addPackagePromotionMessage;
    }

    /**
     * Jobs are processed in list order, and that order matters: a promotion job always writes
     * false for its project and version, while a live orchestration job writes true only when no
     * flag exists yet. For example, with orchestration job (web, 1.2) failing lookup and then
     * promotion job (web, 1.2), the flag goes true then false and no warning is added; the reverse
     * order leaves it false as well.
     */
    public void checkPackagePromotionRequirement(List<AbstractJob> allJobs, final List<Message> msgs, final String summary) {
        Map<String, Map<String, Boolean>> packagesNeededPromotion = new HashMap<String, Map<String, Boolean>>();
        for (AbstractJob job : allJobs) {
            collectInformationAboutPackagesRequiredPromotion(job, packagesNeededPromotion);
        }
        if (warningMessageShouldBeAdded(packagesNeededPromotion)) {
            msgs.add(new Message(Severity.WARNING, summary, "Some of the jobs require packages to be promoted. Please make sure you promote them manually or use a Promotion Job."));
        }
    }

    /**
     * Concatenates the jobs of every pipeline in pipeline order; an empty plan gives an empty
     * list.
     */
    public List<AbstractJob> getAllJobsFromAllPipelines(JobPlanData jobPlanData) {
        List<AbstractJob> allJobs = new ArrayList<AbstractJob>();
        for (Pipeline pipeline : jobPlanData.getPipelines()) {
            allJobs.addAll(getAllJobsFromPipeline(pipeline));
        }
        return allJobs;
    }

    /**
     * Collects step jobs in step order and then recurses into the rollback pipeline, so a chain of
     * rollback pipelines is flattened with its jobs after the main pipeline's jobs.
     */
    public List<AbstractJob> getAllJobsFromPipeline(Pipeline pipeline) {
        List<AbstractJob> allJobs = new ArrayList<AbstractJob>();
        for (PipelineStep step : pipeline.getSteps()) {
            allJobs.addAll(step.getAllJobs());
        }
        if (pipeline.getRollbackPipeline() != null) {
            allJobs.addAll(getAllJobsFromPipeline(pipeline.getRollbackPipeline()));
        }
        return allJobs;
    }

    /**
     * Both caches live only for this call and are shared across all jobs, so jobs naming the same
     * package are fetched and parsed once; the first invalid job ends the loop with false, leaving
     * its messages in msgs.
     */
    public boolean areAllJobVersionsValid(List<AbstractJob> allJobs, final List<Message> msgs, final String summary) {
        Map<String, DeploymentPackage> verifiedPackagesMap = new HashMap<>();
        Map<String, DataDictionary> verifiedDictionariesMap = new HashMap<>();
        for (AbstractJob job : allJobs) {
            if (!isExistingJobVersionValid(job, verifiedPackagesMap, verifiedDictionariesMap, msgs, summary)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Jobs with version NEW VERSION are skipped and count as valid. The cache key is project plus
     * version, e.g. "web.1.2"; a ROLLBACK job also appends its target and whether it sits in a
     * rollback pipeline, e.g. "web.ROLLBACK.prod.true", because the package it resolves to depends
     * on both.
     */
    private boolean isExistingJobVersionValid(AbstractJob job, final Map<String, DeploymentPackage> pkgsMap, final Map<String, DataDictionary> ddsMap, final List<Message> msgs, final String summary) {
        if (!job.getVersion().equals("NEW VERSION")) {
            String key = job.getProjectName() + "." + job.getVersion();
            if (job.getVersion().equals("ROLLBACK")) {
                key += "." + AbstractJob.getTargetName(job) + "." + (job.getStep() != null && job.getStep().getPipeline() != null && job.getStep().getPipeline().isRollback());
            }
            DeploymentPackage jobPackage = pkgsMap.get(key);
            // On a cache miss the package is fetched, the failed-status rule is applied, and only
            // then is it cached, so a rejected package is never reused.
            if (jobPackage == null) {
                try {
                    jobPackage = fetchDeploymentPackage(job);
                    if (!globalConfig.isFailedPackageAllowed()
                            && jobPackage.getPackageInfo(job.getProjectName()).getLastJobStatus().isFailed()) {
                        msgs.add(new Message(Severity.ERROR, summary, "Job Package [" + job.getVersion() + "] has failed last execution time."));
                        return false;
                    }
                } catch (PackageNoFoundException e) {
                    // A missing package for a ROLLBACK job is only a warning and the job passes
                    // without the target check; for any other version it is an error and the job
                    // fails.
                    if (job.getVersion().equals("ROLLBACK")) {
                        msgs.add(new Message(Severity.WARNING, summary, e.getMessage()));
                    } else {
                        msgs.add(new Message(Severity.ERROR, summary, e.getMessage()));
                        return false;
                    }
                    return true;
                }
                pkgsMap.put(key, jobPackage);
            }
            String targetName = AbstractJob.getTargetName(job);
            // The dictionary check runs only when the job has a non-blank target name, and the
            // dictionary is cached under the same key as its package.
            if (StringUtils.isNotBlank(targetName)) {
                DataDictionary dictionary = ddsMap.get(key);
                if (dictionary == null) {
                    try {
                        dictionary = ProjectFilesHelper.getDictionaryFromPackage(jobPackage);
                        if (dictionary == null) {
                            msgs.add(new Message(Severity.ERROR, summary, "Data Dictionary cannot be read from Job Package [" + jobPackage + "]."));
                            return false;
                        }
                        ddsMap.put(key, dictionary);
                    } catch (IOException e) {
                        msgs.add(new Message(Severity.ERROR, summary, "Data Dictionary cannot be read from Job Package [" + jobPackage + "]. ERROR: " + e.getMessage()));
                        return false;
                    }
                }
                if (dictionary.hasNotTarget(targetName)) {
                    msgs.add(new Message(Severity.ERROR, summary, "Target [" + targetName + "] not found in Job Package [" + jobPackage + "]."));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Picks the lookup by version keyword: LATEST VERSION takes the newest package for the
     * project, ROLLBACK takes the former successful deployment inside a rollback pipeline and the
     * latest successful one otherwise, and any other value is treated as an explicit version
     * string.
     */
    private DeploymentPackage fetchDeploymentPackage(AbstractJob job) throws PackageNoFoundException {
        DeploymentPackage jobPackage = null;
        if (job.getVersion().equals("LATEST VERSION")) {
            jobPackage = deploymentPackageService.fetchLatestDeploymentPackage(job.getProjectName(), null);
        } else if (job.getVersion().equals("ROLLBACK")) {
            if (job.getStep() != null && job.getStep().getPipeline() != null && job.getStep().getPipeline().isRollback()) {
                jobPackage = deploymentPackageService.fetchLatestFormerSuccessfulDeployedPackage(job.getProjectName(), AbstractJob.getTargetName(job), false);
            } else {
                jobPackage = deploymentPackageService.fetchLatestSuccessfulDeployedPackage(job.getProjectName(), AbstractJob.getTargetName(job), false);
            }
        } else {
            jobPackage = deploymentPackageService.fetchDeploymentPackage(job.getProjectName(), null, job.getVersion());
        }

        return jobPackage;
    }

    /**
     * Always records false for the job's project and version, overwriting any true left by an
     * earlier orchestration job, so an explicit promotion job clears the need for a warning.
     */
    private void addPromotionJobInfo(AbstractJob job, Map<String, Map<String, Boolean>> packagesNeededPromotion) {
        if (packagesNeededPromotion.get(job.getProjectName()) == null) {
            Map<String, Boolean> promotedPackagesFlagPerVersion = new HashMap<String, Boolean>();
            promotedPackagesFlagPerVersion.put(job.getVersion(), false);
            packagesNeededPromotion.put(job.getProjectName(), promotedPackagesFlagPerVersion);
        } else {
            packagesNeededPromotion.get(job.getProjectName()).put(job.getVersion(), false);
        }
    }

    /**
     * Only orchestration jobs on a live environment are checked; the fetched package is discarded,
     * and the call serves only to see whether a lookup for this server, environment or target
     * throws.
     */
    private void addOrchestrationJobToLiveTargetInfo(AbstractJob job, Map<String, Map<String, Boolean>> packagesNeededPromotion) {
        OrchestrationJob orchJob = (OrchestrationJob) job;
        if (orchJob.isEnvTypeLive()) {
            try {
                // NEW VERSION is forced down the failure path, so a live job deploying a new
                // version is always flagged as needing promotion.
                if (orchJob.getVersion().equals("NEW VERSION")) {
                    throw new PackageNoFoundException();
                } else if (orchJob.getVersion().equals("LATEST VERSION")) {
                    deploymentPackageService.fetchLatestDeploymentPackage(job.getProjectName(), orchJob.getServerName(), orchJob.getEnvironmentName());
                } else if (orchJob.getVersion().equals("ROLLBACK")) {
                    if (job.getStep() != null
                            && job.getStep().getPipeline() != null
                            && job.getStep().getPipeline().isRollback()) {
                        deploymentPackageService.fetchLatestFormerSuccessfulDeployedPackage(job.getProjectName(), orchJob.getTargetName(), true);
                    } else {
                        deploymentPackageService.fetchLatestSuccessfulDeployedPackage(job.getProjectName(), orchJob.getTargetName(), true);
                    }
                } else {
                    deploymentPackageService.fetchDeploymentPackage(job.getProjectName(), orchJob.getTargetName(), orchJob.getVersion());
                }
            } catch (Exception e) {
                if (packagesNeededPromotion.get(job.getProjectName()) == null) {
                    Map<String, Boolean> promotedPackagesFlagPerVersion = new HashMap<String, Boolean>();
                    promotedPackagesFlagPerVersion.put(job.getVersion(), true);
                    packagesNeededPromotion.put(job.getProjectName(), promotedPackagesFlagPerVersion);
                } else {
                    if (packagesNeededPromotion.get(job.getProjectName()).get(job.getVersion()) == null) {
                        packagesNeededPromotion.get(job.getProjectName()).put(job.getVersion(), true);
                    }
                }
            }
        }
    }

    // fills the already promoted packages on one specific environment(end target) info
    private void collectInformationAboutPackagesRequiredPromotion(AbstractJob job, Map<String, Map<String, Boolean>> packagesNeededPromotion) {
        if (job instanceof PromotionJob) {
            addPromotionJobInfo(job, packagesNeededPromotion);
        } else if (job instanceof OrchestrationJob) {
            addOrchestrationJobToLiveTargetInfo(job, packagesNeededPromotion);
        }
    }

}
