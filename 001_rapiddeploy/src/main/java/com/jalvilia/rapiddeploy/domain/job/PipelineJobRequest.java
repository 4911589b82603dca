package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;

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
