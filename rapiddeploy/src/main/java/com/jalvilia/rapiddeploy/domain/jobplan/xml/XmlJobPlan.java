/*
 * Export and import form of a job plan, combining the entity's name, description and security name
 * with the contents of its plan data under one XML root. The copy constructor fills it from a
 * stored plan; the lists of nested job plans and servers start empty, and callers fill them
 * through the live getters. JAXB uses the no-argument constructor when it reads an export.
 */
package com.jalvilia.rapiddeploy.domain.jobplan.xml;

import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlServer;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.xml.blueprint.BlueprintData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An exported job plan ({@code job-plan.xml}): the plan with its pipelines, the job plans its steps
 * run and the servers its steps act on.
 */
@XmlRootElement(name = "jobPlan")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "description", "securityName", "executionPolicy", "blueprintData", "pipelines",
        "jobPlanSteps", "serverSteps"})
public class XmlJobPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private String securityName;

    private JobPlanExecutionPolicy executionPolicy;

    private BlueprintData blueprintData;

    @XmlElementWrapper(name = "pipelines")
    @XmlElement(name = "pipeline")
    private List<Pipeline> pipelines = new ArrayList<>();

    // Recursive: each entry is a whole exported plan, so a plan run by a step can carry its own
    // nested plans and servers.
    @XmlElementWrapper(name = "jobPlanSteps")
    @XmlElement(name = "jobPlan")
    private List<XmlJobPlan> jobPlanSteps = new ArrayList<>();

    @XmlElementWrapper(name = "serverSteps")
    @XmlElement(name = "server")
    private List<XmlServer> serverSteps = new ArrayList<>();

    public XmlJobPlan() {
    }

    // The entity id is not copied. Pipelines are added to this object's own list, but the Pipeline
    // objects are shared with the plan data, so changing one here also changes the plan data.
    public XmlJobPlan(JobPlan jobPlan, JobPlanData jobPlanData) {
        this.name = jobPlan.getName();
        this.description = jobPlan.getDescription();
        this.securityName = jobPlan.getSecurityName();
        // With null plan data only the entity fields are set, leaving the policy and the blueprint
        // null and the pipeline list empty.
        if (jobPlanData != null) {
            this.executionPolicy = jobPlanData.getExecutionPolicy();
            this.blueprintData = jobPlanData.getBlueprintData();
            this.pipelines.addAll(jobPlanData.getPipelines());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getSecurityName() {
        return securityName;
    }

    public JobPlanExecutionPolicy getExecutionPolicy() {
        return executionPolicy;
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

    public List<XmlJobPlan> getJobPlanSteps() {
        return jobPlanSteps;
    }

    public List<XmlServer> getServerSteps() {
        return serverSteps;
    }
}
