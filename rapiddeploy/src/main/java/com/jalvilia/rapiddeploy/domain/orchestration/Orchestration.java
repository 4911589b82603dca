package com.jalvilia.rapiddeploy.domain.orchestration;

import java.io.Serializable;

/**
 * A project's orchestration: the batch definition read from its orchestration file.
 */
public class Orchestration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set. Readers must allow for an orchestration that has no batch definition.
     */
    private BatchDefinition batchDefinition;

    public BatchDefinition getBatchDefinition() {
        return batchDefinition;
    }

    public void setBatchDefinition(BatchDefinition batchDefinition) {
        this.batchDefinition = batchDefinition;
    }
}
