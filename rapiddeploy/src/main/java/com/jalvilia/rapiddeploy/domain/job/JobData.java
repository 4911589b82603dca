/*
 * Serializable bundle of run-time inputs that JobRequest stores whole in one large-object column,
 * so every class reachable from it must stay Serializable. The two collection setters copy their
 * input and turn null into an empty collection, so neither collection is ever left null. The
 * getters hand back the live collections, and callers can change them in place. Orchestration,
 * dictionary, credentials and pipelines are plain references that are stored as given.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a job needs when it runs later, stored with its request: the variables passed between jobs,
 * a deployment's orchestration, dictionary and credentials, a pipeline job's pipelines.
 */
public class JobData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Adding a variable whose key is already present leaves the stored value unchanged, because
     * JobVariable equality uses the key only; remove the old entry first to replace a value.
     */
    private Set<JobVariable> variables = new LinkedHashSet<JobVariable>();
    private BatchDefinition batchDefinition;
    private DataDictionary dataDictionary;
    private TransportCredentials transportCredentials;
    private Pipeline pipeline;
    private List<Pipeline> failurePipelines = new ArrayList<Pipeline>();

    public Set<JobVariable> getVariables() {
        return variables;
    }

    public void setVariables(Set<JobVariable> variables) {
        // Copying into a LinkedHashSet keeps the iteration order of the given set, so a
        // caller-supplied order survives only if that set had one.
        this.variables = variables != null ? new LinkedHashSet<JobVariable>(variables) : new LinkedHashSet<JobVariable>();
    }

    public BatchDefinition getBatchDefinition() {
        return batchDefinition;
    }

    public void setBatchDefinition(BatchDefinition batchDefinition) {
        this.batchDefinition = batchDefinition;
    }

    public DataDictionary getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(DataDictionary dataDictionary) {
        this.dataDictionary = dataDictionary;
    }

    public void setTransportCredentials(TransportCredentials transportCredentials) {
        this.transportCredentials = transportCredentials;
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    public void setPipeline(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    public List<Pipeline> getFailurePipelines() {
        return failurePipelines;
    }

    public void setFailurePipelines(List<Pipeline> failurePipelines) {
        // The list is copied, so later changes to the caller's list do not reach the stored job
        // data.
        this.failurePipelines = failurePipelines != null ? new ArrayList<Pipeline>(failurePipelines) : new ArrayList<Pipeline>();
    }
}
