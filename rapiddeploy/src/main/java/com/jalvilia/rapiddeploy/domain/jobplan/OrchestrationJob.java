/*
 * Deployment job in a step's job chain. It adds to the shared job fields a dotted target name,
 * flags for failure and manual runs, a timeout and late properties. The server, environment and
 * application names are split out of the one target string on each call rather than stored.
 * Environment type and transport credentials are transient, so they are not written to the plan
 * XML and must be set after a plan is read; until then getEnvTypeName and getCredentials return
 * null and isEnvTypeLive returns false.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;

import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * A job that deploys a project's package version to a target (server.environment.application),
 * with its late configuration properties.
 */
@XmlType(propOrder = {"targetName", "note", "continueOnFailure", "manualExecution", "manualTimeout",
        "continueOnTimeout", "saveLateProperties", "allowEmptyLateProperties", "lateProperties"})
public class OrchestrationJob extends AbstractJob {

    private static final long serialVersionUID = 1L;

    private String targetName;

    private String note;

    private boolean continueOnFailure;

    private boolean manualExecution;

    /** Minutes to wait for a manual execution. */
    private Integer manualTimeout;

    private boolean continueOnTimeout;

    private boolean saveLateProperties;

    private boolean allowEmptyLateProperties;

    // Stays null unless the XML has a lateProperties wrapper, unlike the job id list, which starts
    // empty; code that iterates it needs a null check.
    @XmlElementWrapper(name = "lateProperties")
    @XmlElement(name = "property")
    private List<EnvironmentProperty> lateProperties;

    /** Environment type of the target, looked up when the plan is read. */
    @XmlTransient
    private EnvType envType;

    @XmlTransient
    private TransportCredentials credentials;

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /** The server part of the target name (before the first dot). */
    public String getServerName() {
        // For "web01.prod.shop" this returns "web01". If there is no dot, the whole name is
        // returned, and a null target gives null.
        return StringUtils.substringBefore(targetName, ".");
    }

    /** The environment part of the target name (between the first and the last dot). */
    public String getEnvironmentName() {
        // For "web01.prod.eu.shop" the text after the first dot is "prod.eu.shop", and cutting
        // that at its last dot gives "prod.eu", so an environment name may itself contain dots.
        // With a single dot, as in "web01.shop", the result is "shop", and with no dot it is
        // empty.
        return StringUtils.substringBeforeLast(StringUtils.substringAfter(targetName, "."), ".");
    }

    /** The application part of the target name (after the last dot). */
    public String getApplicationName() {
        // For "web01.prod.shop" this gives "shop"; if there is no dot the result is empty.
        return StringUtils.substringAfterLast(targetName, ".");
    }

    public String getNote() {
        return note;
    }

    public boolean isContinueOnFailure() {
        return continueOnFailure;
    }

    public void setContinueOnFailure(boolean continueOnFailure) {
        this.continueOnFailure = continueOnFailure;
    }

    public boolean isManualExecution() {
        return manualExecution;
    }

    public void setManualExecution(boolean manualExecution) {
        this.manualExecution = manualExecution;
    }

    public Integer getManualTimeout() {
        return manualTimeout;
    }

    public void setManualTimeout(Integer manualTimeout) {
        this.manualTimeout = manualTimeout;
    }

    public boolean isContinueOnTimeout() {
        return continueOnTimeout;
    }

    public void setContinueOnTimeout(boolean continueOnTimeout) {
        this.continueOnTimeout = continueOnTimeout;
    }

    public boolean isSaveLateProperties() {
        return saveLateProperties;
    }

    public boolean isAllowEmptyLateProperties() {
        return allowEmptyLateProperties;
    }

    public List<EnvironmentProperty> getLateProperties() {
        return lateProperties;
    }

    public void setLateProperties(List<EnvironmentProperty> lateProperties) {
        this.lateProperties = lateProperties;
    }

    public String getEnvTypeName() {
        // Null until setEnvType runs, and isEnvTypeLive is false in that case too, so an unset
        // type reads as not live.
        return envType != null ? envType.getName() : null;
    }

    public boolean isEnvTypeLive() {
        return envType != null && envType.isLive();
    }

    public void setEnvType(EnvType envType) {
        this.envType = envType;
    }

    public TransportCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(TransportCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String toString() {
        return "Deploy " + getProjectName() + " (" + getVersion() + ") to " + targetName;
    }
}
