package com.jalvilia.rapiddeploy.domain.jobplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * A pipeline of a job plan: steps run one after the other, an optional schedule and an optional
 * rollback pipeline. A pipeline with a failure name is a failure pipeline, run when a step or job
 * naming it fails.
 */
@XmlType(propOrder = {"failureName", "continueOnFailure", "retryEnabled", "cronStartDate", "cronValue", "cronEndDate",
        "steps", "rollbackPipeline"})
public class Pipeline implements Serializable {

    private static final long serialVersionUID = 1L;

    // Written as an attribute. afterUnmarshal also sets it on a read pipeline's rollbackPipeline,
    // so a nested rollback is marked even if its XML lacks the attribute.
    @XmlAttribute
    private boolean rollback;

    private String failureName;

    private boolean continueOnFailure;

    private boolean retryEnabled;

    private Date cronStartDate;

    private String cronValue;

    private Date cronEndDate;

    @XmlElementWrapper(name = "steps")
    @XmlElement(name = "step")
    private List<PipelineStep> steps = new ArrayList<>();

    // A full Pipeline, so it may have its own steps and its own rollback pipeline.
    private Pipeline rollbackPipeline;

    public List<PipelineStep> getSteps() {
        return steps;
    }

    public void addStep(PipelineStep step) {
        // The step is added first, then linked, so it and every job chain in it point back at this
        // pipeline.
        steps.add(step);
        step.link(this);
    }

    public boolean isFailure() {
        // A blank failure name counts as none.
        return StringUtils.isNotBlank(failureName);
    }

    public String getFailureName() {
        return failureName;
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean hasRollbackPipeline() {
        return rollbackPipeline != null;
    }

    public Pipeline getRollbackPipeline() {
        return rollbackPipeline;
    }

    /** Whether the next pipeline of a batch runs when this one fails. */
    public boolean isContinueOnFailure() {
        return continueOnFailure;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public Date getCronStartDate() {
        return cronStartDate;
    }

    public void setCronStartDate(Date cronStartDate) {
        this.cronStartDate = cronStartDate;
    }

    public String getCronValue() {
        return cronValue;
    }

    public Date getCronEndDate() {
        return cronEndDate;
    }

    public void setCronValue(String cronValue) {
        this.cronValue = cronValue;
    }

    public void setCronEndDate(Date cronEndDate) {
        this.cronEndDate = cronEndDate;
    }

    /** Whether a deployment job of the same project, target and version is already in the pipeline. */
    public boolean checkDuplication(OrchestrationJob newJob) {
        // newJob is skipped by identity, so a job already in the pipeline is not its own
        // duplicate. Objects.equals treats two nulls as equal. Only this pipeline's steps are
        // searched, not the rollback pipeline.
        for (PipelineStep step : steps) {
            for (AbstractJob job : step.getAllJobs()) {
                if (job instanceof OrchestrationJob && job != newJob
                        && Objects.equals(job.getProjectName(), newJob.getProjectName())
                        && Objects.equals(((OrchestrationJob) job).getTargetName(), newJob.getTargetName())
                        && Objects.equals(job.getVersion(), newJob.getVersion())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Forgets the outcome of a previous run (job ids, skipped steps, failure pipelines started). */
    public void clear() {
        // Covers this pipeline's own steps; rollbackPipeline is not visited.
        for (PipelineStep step : steps) {
            step.clear();
        }
    }

    // JAXB calls this by reflection after reading the pipeline, hence the suppressed warning. The
    // back-references are not in the XML, so they are rebuilt here.
    @SuppressWarnings("unused")
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        for (PipelineStep step : steps) {
            step.link(this);
        }
        if (rollbackPipeline != null) {
            // Marks the nested pipeline as a rollback one even when the read XML has no rollback
            // attribute.
            rollbackPipeline.rollback = true;
        }
    }
}
