/*
 * Root of the plan XML bound by JAXB; propOrder writes the execution policy, the blueprint data
 * and the pipeline list in that order. addPipeline only appends; the back-links from steps and
 * jobs are set by Pipeline itself, when a step is added or after unmarshalling.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.xml.blueprint.BlueprintData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The content of a job plan (its pipelines and how they run), kept as XML in {@link JobPlan#getPlanData()}.
 */
@XmlRootElement(name = "jobPlanData")
@XmlType(propOrder = {"executionPolicy", "blueprintData", "pipelines"})
public class JobPlanData implements Serializable {

    private static final long serialVersionUID = 1L;

    private JobPlanExecutionPolicy executionPolicy;

    private BlueprintData blueprintData;

    // Starts as an empty list and is written as pipelines/pipeline elements. getPipelines returns
    // this live list, so callers that add to it directly skip addPipeline.
    @XmlElementWrapper(name = "pipelines")
    @XmlElement(name = "pipeline")
    private List<Pipeline> pipelines = new ArrayList<>();

    public JobPlanExecutionPolicy getExecutionPolicy() {
        return executionPolicy;
    }

    public void setExecutionPolicy(JobPlanExecutionPolicy executionPolicy) {
        this.executionPolicy = executionPolicy;
    }

    public BlueprintData getBlueprintData() {
        return blueprintData;
    }

    public void setBlueprintData(BlueprintData blueprintData) {
        this.blueprintData = blueprintData;
    }

    public List<Pipeline> getPipelines() {
        return pipelines;
    }

    public void addPipeline(Pipeline pipeline) {
        pipelines.add(pipeline);
    }
}
