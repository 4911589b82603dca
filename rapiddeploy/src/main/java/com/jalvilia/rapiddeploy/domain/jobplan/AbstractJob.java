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
 * A job of a pipeline step: a project version to deploy or promote. Jobs form chains (a job's next
 * job is requested once it has been); the ids of the job requests it produced are kept for reruns.
 */
@XmlType(propOrder = {"projectName", "version", "failurePipelineName", "failurePipelineId", "jobIds", "nextJob"})
public abstract class AbstractJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectName;

    private String version;

    private String failurePipelineName;

    private Integer failurePipelineId;

    // Written as a jobIds element wrapping one jobId per id. clear() empties it, so a rerun starts
    // without the ids of the last run.
    @XmlElementWrapper(name = "jobIds")
    @XmlElement(name = "jobId")
    private List<Integer> jobIds = new ArrayList<>();

    // The element name picks the subclass on reading. A new job type needs an entry here and in
    // PipelineStep's jobs list.
    @XmlElements({
        @XmlElement(name = "orchestrationJob", type = OrchestrationJob.class),
        @XmlElement(name = "promotionJob", type = PromotionJob.class)})
    private AbstractJob nextJob;

    // Kept out of the XML since they point back up the tree; link() sets them again after reading
    // or adding.
    @XmlTransient
    private AbstractJob previousJob;

    @XmlTransient
    private PipelineStep step;

    /** The target (server.environment.application) of a deployment job; null for other jobs. */
    public static String getTargetName(AbstractJob job) {
        // instanceof is false for null, so a null job also gives null.
        return job instanceof OrchestrationJob ? ((OrchestrationJob) job).getTargetName() : null;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFailurePipelineName() {
        return failurePipelineName;
    }

    public boolean hasFailurePipeline() {
        // A blank name, spaces only, counts as none.
        return StringUtils.isNotBlank(failurePipelineName);
    }

    /** Id of the failure pipeline job requested when this job failed. */
    public Integer getFailurePipelineId() {
        return failurePipelineId;
    }

    public void setFailurePipelineId(Integer failurePipelineId) {
        this.failurePipelineId = failurePipelineId;
    }

    public List<Integer> getJobIds() {
        return jobIds;
    }

    public AbstractJob getNextJob() {
        return nextJob;
    }

    public boolean hasNextJob() {
        return nextJob != null;
    }

    public AbstractJob getPreviousJob() {
        return previousJob;
    }

    public PipelineStep getStep() {
        return step;
    }

    // Walks the whole chain: each next job gets the same step and this job as its previous job. A
    // first job is linked with null.
    void link(PipelineStep step, AbstractJob previousJob) {
        this.step = step;
        this.previousJob = previousJob;
        if (nextJob != null) {
            nextJob.link(step, this);
        }
    }

    // Forgets a run's outcome only; project, version and next job stay.
    void clear() {
        jobIds.clear();
        failurePipelineId = null;
    }
}
