package com.jalvilia.rapiddeploy.domain.jobplan;

import java.io.Serializable;

/**
 * What a pipeline step does before its jobs run (wait for a person, call a service, run a plan...).
 */
public abstract class AbstractStepAction implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // E.g. "ManualStepAction"; subclasses append their details in brackets.
        return getClass().getSimpleName();
    }
}
