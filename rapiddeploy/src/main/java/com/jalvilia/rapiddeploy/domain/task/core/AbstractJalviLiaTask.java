package com.jalvilia.rapiddeploy.domain.task.core;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class of a runnable task. Its parameters are set by name through the task's setters; a task
 * reads the job parameters (e.g. the batch definition under {@code MvBatchDefinition.ID}) and may
 * leave an output value, which is kept as the job variable named by its {@code outputParameter}.
 */
public abstract class AbstractJalviLiaTask implements Serializable {

    /**
     * Fields of this base class are written with the task when it is serialized; the job maps are
     * shared references set by the runner, so their values must be Serializable as well.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so a task run without setJobParameters reads an empty map rather than null.
     */
    private Map<String, Object> jobParameters = new HashMap<>();

    private Map<Object, Object> jobVariables = new HashMap<>();

    private boolean skipOnFailure;

    private String outputParameter;

    private Object output;

    /** Runs the task. */
    public abstract void execute() throws Exception;

    /**
     * Sets the task parameters: each one through the setter of the same name when the task has one,
     * converting text values to the setter's type.
     */
    public void setTaskParams(Map<String, Object> taskParams) {
        for (Map.Entry<String, Object> param : taskParams.entrySet()) {
            applyParam(param.getKey(), param.getValue());
        }
    }

    public boolean isSkipOnFailure() {
        return skipOnFailure;
    }

    public void setSkipOnFailure(boolean skipOnFailure) {
        this.skipOnFailure = skipOnFailure;
    }

    public String getOutputParameter() {
        return outputParameter;
    }

    public void setOutputParameter(String outputParameter) {
        this.outputParameter = outputParameter;
    }

    public Object getOutput() {
        return output;
    }

    protected void setOutput(Object output) {
        this.output = output;
    }

    protected Map<String, Object> getJobParameters() {
        return jobParameters;
    }

    void setJobParameters(Map<String, Object> jobParameters) {
        this.jobParameters = jobParameters;
    }

    protected Map<Object, Object> getJobVariables() {
        return jobVariables;
    }

    void setJobVariables(Map<Object, Object> jobVariables) {
        this.jobVariables = jobVariables;
    }

    private void applyParam(String name, Object value) {
        // Blank parameter names are ignored.
        if (StringUtils.isBlank(name)) {
            return;
        }
        String setterName = "set" + StringUtils.capitalize(name);
        // The first public method named like the setter with one parameter wins. A name with no
        // setter is ignored silently, e.g. "timout" for setTimeout.
        for (Method method : getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                // A null value for a primitive setter leaves the field unchanged, since invoke
                // cannot pass null as a primitive.
                if (value == null && type.isPrimitive()) {
                    return;
                }
                try {
                    method.invoke(this, convert(name, value, type));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Task parameter [" + name + "] cannot be set: " + e.getMessage(), e);
                }
                return;
            }
        }
    }

    private static Object convert(String name, Object value, Class<?> type) {
        // Null, or a value that already has the setter's type, is passed as it is.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (type == String.class) {
            // Strings keep their surrounding spaces; only the other conversions use the trimmed
            // text.
            return value.toString();
        } else if (type == boolean.class || type == Boolean.class) {
            // Unrecognised text gives false rather than an error.
            return BooleanUtils.toBoolean(text);
        } else if (type == int.class || type == Integer.class) {
            // Text like "12a", or one beyond the int range such as "3000000000", throws
            // NumberFormatException.
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        }
        // Only String, boolean, int and long setters, plus their wrappers, can take text values.
        throw new IllegalArgumentException("Task parameter [" + name + "] of type " + type.getName()
                + " cannot be set from value [" + value + "].");
    }
}
