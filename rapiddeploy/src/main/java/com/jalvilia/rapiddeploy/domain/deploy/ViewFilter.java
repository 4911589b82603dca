/*
 * Holds six optional text criteria and answers, for each one, whether a value is filtered out of
 * the hierarchy views. Each is...Filtered method passes its own criterion and the value to one
 * shared static check, so all six follow the same rule. The criteria are plain bean properties,
 * set through the setters before the checks are called.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.StringUtils;

/**
 * The filter of the hierarchy views. Each criterion left blank lets every value through;
 * otherwise a value passes when it contains the criterion, ignoring case, where '*' matches
 * any text and '?' any one character.
 */
public class ViewFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectName;
    private String serverDisplayName;
    private String serverHostName;
    private String environmentName;
    private String applicationName;
    private String version;

    /**
     * A true result means the value fails the project name criterion, so the caller leaves it out
     * of the view.
     */
    public boolean isProjectNameFiltered(String value) {
        return isFiltered(projectName, value);
    }

    public boolean isServerDisplayNameFiltered(String value) {
        return isFiltered(serverDisplayName, value);
    }

    public boolean isServerHostNameFiltered(String value) {
        return isFiltered(serverHostName, value);
    }

    public boolean isEnvironmentNameFiltered(String value) {
        return isFiltered(environmentName, value);
    }

    public boolean isApplicationNameFiltered(String value) {
        return isFiltered(applicationName, value);
    }

    public boolean isVersionFiltered(String value) {
        return isFiltered(version, value);
    }

    /**
     * @return true when the value is filtered out by the criterion
     */
    private static boolean isFiltered(String criterion, String value) {
        // A null, empty or white-space-only criterion filters nothing out, whatever the value, so
        // an unset field never hides a node.
        if (StringUtils.isBlank(criterion)) {
            return false;
        }
        // Wrapping the trimmed criterion in '*' turns the wildcard match into a contains test. For
        // example, criterion ' web ' gives the pattern '*web*', which matches 'MyWebApp' under
        // IOCase.INSENSITIVE, so the method returns false and the value stays. A null value never
        // matches a non-null pattern, so it is filtered out whenever the criterion is set.
        return !FilenameUtils.wildcardMatch(value, "*" + criterion.trim() + "*", IOCase.INSENSITIVE);
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getServerDisplayName() {
        return serverDisplayName;
    }

    public void setServerDisplayName(String serverDisplayName) {
        this.serverDisplayName = serverDisplayName;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
