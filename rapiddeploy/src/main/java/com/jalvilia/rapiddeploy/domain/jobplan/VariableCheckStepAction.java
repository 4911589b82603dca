package com.jalvilia.rapiddeploy.domain.jobplan;

/**
 * Checks a pipeline job variable against a success, an error and a skip value.
 */
public class VariableCheckStepAction extends AbstractStepAction {

    private static final long serialVersionUID = 1L;

    /**
     * Plain strings from the plan XML, with no setters; a value left out stays null.
     */
    private String variableName;

    private String successValue;

    private String errorValue;

    private String skipValue;

    public String getVariableName() {
        return variableName;
    }

    public String getSuccessValue() {
        return successValue;
    }

    public String getErrorValue() {
        return errorValue;
    }

    public String getSkipValue() {
        return skipValue;
    }
}
