/*
 * Checks one job-scoped variable against the step's skip, error and success values, and reports
 * the result by how execute ends. A normal return means success, CommandSkipException means skip,
 * and CommandExecutionException means failure. A blank variable name gives
 * CommandInvocationException. The variable is looked up in the job request, and whether it was
 * found is logged before the comparisons. Any other throwable raised along the way is wrapped in
 * CommandExecutionException, so callers only ever see the three declared exceptions.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.VariableCheckStepAction;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandSkipException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class VariableCheckStepActionRunner extends AbstractStepActionRunner {

    private static final long serialVersionUID = -108024606878423990L;
    /**
     * Supplies the variable name and the skip, error and success values that execute compares
     * against.
     */
    private final VariableCheckStepAction variableCheckStepAction;

    public VariableCheckStepActionRunner(VariableCheckStepAction stepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
        super(jobRequest, jobLogWriter);
        this.variableCheckStepAction = stepAction;
    }

    @Override
    public void execute() throws CommandExecutionException, CommandSkipException, CommandInvocationException {
        try {
            if (StringUtils.isBlank(this.variableCheckStepAction.getVariableName())) {
                // Variable is required
                throw new CommandInvocationException("Variable name is required!");
            }

            getJobLogWriter().logMessage("Getting variable [" + this.variableCheckStepAction.getVariableName() + "] from job scope.");
            JobVariable variable = null;
            // Linear scan where the first case-sensitive key match wins, so later entries with the
            // same key are ignored. Strings.CS.equals is null-safe, so a null key simply doesn't
            // match.
            for (JobVariable jobVariable : getJobRequest().getJobVariables()) {
                if (Strings.CS.equals(jobVariable.getKey(), this.variableCheckStepAction.getVariableName())) {
                    variable = jobVariable;
                    break;
                }
            }
            // Stays null when the variable is missing. A found variable with a null or blank value
            // then takes the same branch as a missing one.
            String variableValue = null;
            if (variable != null) {
                getJobLogWriter().logMessage("Variable [" + variable.getKey() + "=" + variable.getValue() + "] FOUND in job pipeline scope.");
                variableValue = variable.getValue();
            } else {
                getJobLogWriter().logMessage("Variable [" + this.variableCheckStepAction.getVariableName() + "] NOT FOUND in job pipeline scope.");
            }

            if (StringUtils.isNotBlank(variableValue)) {
                // Skip is tested before error, and error before success. If skipValue and
                // errorValue are equal, a matching value skips the step: value "yes" with
                // skipValue "yes" and errorValue "yes" skips.
                if (Strings.CS.equals(variableValue, this.variableCheckStepAction.getSkipValue())) {
                    throw new CommandSkipException("Skip value [" + this.variableCheckStepAction.getSkipValue() + "] MATCHES with the variable value.");
                }
                if (Strings.CS.equals(variableValue, this.variableCheckStepAction.getErrorValue())) {
                    throw new CommandExecutionException("Error value [" + this.variableCheckStepAction.getErrorValue() + "] MATCHES with the variable value.");
                }
                // Any non-blank value that matches neither skip nor error must equal successValue
                // exactly. Because the comparison is case-sensitive, value "Yes" with successValue
                // "yes" fails.
                if (!Strings.CS.equals(variableValue, this.variableCheckStepAction.getSuccessValue())) {
                    throw new CommandExecutionException("Success value [" + this.variableCheckStepAction.getSuccessValue() + "] DOES NOT match with the variable value.");
                }
            } else {
                // With no usable value, the step passes only if successValue is blank too. Skip
                // and error values are never consulted in this case.
                if (StringUtils.isNotBlank(this.variableCheckStepAction.getSuccessValue())) {
                    throw new CommandExecutionException("Success value [" + this.variableCheckStepAction.getSuccessValue() + "] DOES NOT match with the variable value.");
                }
            }

            getJobLogWriter().logMessage("Variable [" + this.variableCheckStepAction.getVariableName() + "] MATCHES with success value. Continue execution.");

        } catch (CommandExecutionException | CommandSkipException | CommandInvocationException e) {
            throw e;
        } catch (Throwable e) {
            throw new CommandExecutionException(e.getMessage(), e);
        }
    }
}
