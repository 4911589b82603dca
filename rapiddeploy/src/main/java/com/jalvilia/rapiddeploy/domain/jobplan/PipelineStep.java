/*
 * One pipeline step, holding an optional action and the first jobs of its job chains, plus a
 * back-link to its pipeline that is not written to the XML. link sets that back-link and walks
 * each chain, so every job learns this step and its previous job; addFirstJob does the same for a
 * new head, and Pipeline calls link when a step is added or read. getAllJobs flattens the chains
 * head by head, and clear resets the run state of the step and of every chained job.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * A step of a pipeline: an optional action, then its jobs. The step starts the first job of each
 * job chain; the next jobs of a chain follow their previous job.
 */
@XmlType(propOrder = {"skipped", "failurePipelineName", "failurePipelineId", "action", "firstJobs"})
public class PipelineStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean skipped;

    private String failurePipelineName;

    private Integer failurePipelineId;

    // A step holds at most one action, and the element name selects the subclass, so an action
    // class not listed here has no element name in the plan XML.
    @XmlElements({
        @XmlElement(name = "manualAction", type = ManualStepAction.class),
        @XmlElement(name = "approvalAction", type = ApprovalStepAction.class),
        @XmlElement(name = "restCallAction", type = RestCallStepAction.class),
        @XmlElement(name = "fileCheckAction", type = FileCheckStepAction.class),
        @XmlElement(name = "jobPlanExecAction", type = JobPlanExecStepAction.class),
        @XmlElement(name = "deployJavaAction", type = DeployJavaStepAction.class),
        @XmlElement(name = "deployAgentAction", type = DeployAgentStepAction.class),
        @XmlElement(name = "serverRestartAction", type = ServerRestartStepAction.class),
        @XmlElement(name = "commandRunAction", type = CommandRunStepAction.class),
        @XmlElement(name = "variableCheckAction", type = VariableCheckStepAction.class),
        @XmlElement(name = "taskAction", type = TaskStepAction.class)})
    private AbstractStepAction action;

    // Only chain heads are stored here; each later job sits inside its previous job's nextJob
    // element.
    @XmlElementWrapper(name = "jobs")
    @XmlElements({
        @XmlElement(name = "orchestrationJob", type = OrchestrationJob.class),
        @XmlElement(name = "promotionJob", type = PromotionJob.class)})
    private List<AbstractJob> firstJobs = new ArrayList<>();

    @XmlTransient
    private Pipeline pipeline;

    public AbstractStepAction getAction() {
        return action;
    }

    public void setAction(AbstractStepAction action) {
        this.action = action;
    }

    public List<AbstractJob> getFirstJobs() {
        return firstJobs;
    }

    public void addFirstJob(AbstractJob job) {
        firstJobs.add(job);
        // Linking with a null previous job marks this job as a chain head, and it also links every
        // job already chained after it.
        job.link(this, null);
    }

    /** All the jobs of the step: each first job followed by its chain of next jobs. */
    public List<AbstractJob> getAllJobs() {
        List<AbstractJob> allJobs = new ArrayList<>();
        for (AbstractJob firstJob : firstJobs) {
            // Follows nextJob until null, so with chains A→B and C the result is [A, B, C].
            for (AbstractJob job = firstJob; job != null; job = job.getNextJob()) {
                allJobs.add(job);
            }
        }
        return allJobs;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public String getFailurePipelineName() {
        return failurePipelineName;
    }

    public boolean hasFailurePipeline() {
        return StringUtils.isNotBlank(failurePipelineName);
    }

    /** Id of the failure pipeline job requested when this step's action failed. */
    public Integer getFailurePipelineId() {
        return failurePipelineId;
    }

    public void setFailurePipelineId(Integer failurePipelineId) {
        this.failurePipelineId = failurePipelineId;
    }

    void link(Pipeline pipeline) {
        this.pipeline = pipeline;
        for (AbstractJob job : firstJobs) {
            job.link(this, null);
        }
    }

    void clear() {
        // Only run state is reset; the action, the failure pipeline name and the jobs themselves
        // stay, so the step can run again.
        skipped = false;
        failurePipelineId = null;
        for (AbstractJob job : getAllJobs()) {
            job.clear();
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("Step");
        if (pipeline != null) {
            // indexOf uses equals, which this class does not override, so it finds this very step;
            // a step whose pipeline does not list it gets -1 + 1 and prints as "Step 0".
            text.append(' ').append(pipeline.getSteps().indexOf(this) + 1);
        }
        if (action != null) {
            text.append(" - ").append(action);
        }
        return text.toString();
    }
}
