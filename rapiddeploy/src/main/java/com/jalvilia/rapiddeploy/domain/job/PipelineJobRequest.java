/*
 * Pipeline job kind stored under PIPELINE. The pipeline, its failure pipelines and the variables
 * live in the serialized JobData; only the job plan id and name get columns. The constructor
 * copies the pipeline's cron start, cron value and cron end date into the common JobRequest
 * schedule fields. The counters then walk that pipeline's steps.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import java.util.List;
import java.util.Set;

/**
 * Runs one pipeline of a job plan, step by step; keeps the failure pipelines its steps may start.
 */
@Entity
@DiscriminatorValue("PIPELINE")
public class PipelineJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    private String jobPlanId;
    private String jobPlanName;

    protected PipelineJobRequest() {
    }

    public PipelineJobRequest(String jobPlanId, String jobPlanName, Pipeline pipeline, List<Pipeline> failurePipelines,
            Set<JobVariable> variables, String userName, String note, Integer parentJobId, boolean continueOnFailure) {
        super(userName);
        this.jobPlanId = jobPlanId;
        this.jobPlanName = jobPlanName;
        getJobData().setPipeline(pipeline);
        // With a null pipeline the schedule fields stay null.
        if (pipeline != null) {
            setScheduledDate(pipeline.getCronStartDate());
            setCronValue(pipeline.getCronValue());
            setCronEndDate(pipeline.getCronEndDate());
        }
        // The JobData setters copy the list and the set and turn null into empty collections.
        getJobData().setFailurePipelines(failurePipelines);
        getJobData().setVariables(variables);
        setNote(note);
        setParentJobId(parentJobId);
        setContinueOnFailure(continueOnFailure);
    }

    @Override
    public String getJobType() {
        return "Pipeline";
    }

    @Override
    public String getDescription() {
        return "Pipeline of job plan [" + jobPlanName + "]";
    }

    public Pipeline getPipeline() {
        return getJobData().getPipeline();
    }

    public boolean isFailure() {
        return getPipeline() != null && getPipeline().isFailure();
    }

    public boolean isRollback() {
        return getPipeline() != null && getPipeline().isRollback();
    }

    /**
     * Assumes a pipeline is set, because getSteps is called on it directly.
     */
    public int getStepsCount() {
        return getPipeline().getSteps().size();
    }

    /**
     * Sums the jobs of each step: steps holding 2 and 3 jobs give 5.
     */
    public int getJobsCount() {
        int count = 0;
        for (PipelineStep step : getPipeline().getSteps()) {
            count += step.getAllJobs().size();
        }
        return count;
    }

    public List<Pipeline> getFailurePipelines() {
        return getJobData().getFailurePipelines();
    }

    public String getJobPlanId() {
        return jobPlanId;
    }

    public String getJobPlanName() {
        return jobPlanName;
    }
}
