/*
 * Carries one deployment request as a mix of live objects and plain names. Each object setter for
 * project, server, installation and application also copies the object's name into a field that
 * has no setter of its own. Only those names, the host name, version, package, batch settings and
 * schedule are marked for XML, because access type NONE skips every unannotated field. A request
 * read back from XML therefore has names but no user, objects, environment type or approval flag
 * until they are set again.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

/**
 * The data of a deployment request: what to deploy (project, package) where (server, installation,
 * application), by whom, and how (batch order, manual step, schedule). Only the names and settings
 * are written as XML (job plans kept as deployment requests); the objects are attached at run time.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class JPADeploymentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields, down to requiresApproval, carry no XmlElement, so they are never written to or
     * read from XML.
     */
    private UserDetail user;
    private Project project;
    private Server node;
    private Environment environment;
    private DeploymentComponent deploymentComponent;
    private EnvType envType;
    private boolean requiresApproval;

    /**
     * The name fields below have only getters; they are filled by the object setters or, on
     * unmarshalling, directly through field access.
     */
    @XmlElement
    private String projectName;
    @XmlElement
    private String serverName;
    @XmlElement
    private String environmentName;
    @XmlElement
    private String applicationName;
    /**
     * Set on its own through setHostName and never derived from node, so it can differ from
     * serverName.
     */
    @XmlElement
    private String hostName;
    @XmlElement
    private String version;
    @XmlElement
    private DeploymentPackage deploymentPackage;

    /**
     * A non-null batch id alone makes isBatchRequest true; batchIdx and predecessors sit beside it
     * but play no part in that test.
     */
    @XmlElement
    private BigDecimal batchId;
    @XmlElement
    private Integer batchIdx;
    @XmlElement
    private String predecessors;
    @XmlElement
    private boolean continueOnFailure;
    @XmlElement
    private boolean manualExecution;
    /**
     * Starts at 0 rather than null, so an unset timeout reads as zero.
     */
    @XmlElement
    private Integer manualTimeout = 0;
    @XmlElement
    private boolean continueOnTimeout;

    @XmlElement
    private Date scheduledDate;
    @XmlElement
    private String cronValue;
    @XmlElement
    private Date cronEndDate;

    public UserDetail getUser() {
        return user;
    }

    public void setUser(UserDetail user) {
        this.user = user;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
        // A null project leaves the previous projectName in place, so the name and the object can
        // disagree; setNode and setEnvironment follow the same rule.
        if (project != null) {
            this.projectName = project.getName();
        }
    }

    public Server getNode() {
        return node;
    }

    public void setNode(Server node) {
        this.node = node;
        if (node != null) {
            // The stored server name is the display name, the Server key, not its host names.
            this.serverName = node.getDisplayname();
        }
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
        if (environment != null) {
            this.environmentName = environment.getName();
        }
    }

    public DeploymentComponent getDeploymentComponent() {
        return deploymentComponent;
    }

    public void setDeploymentComponent(DeploymentComponent deploymentComponent) {
        this.deploymentComponent = deploymentComponent;
        // The name is copied only when the component reports a selectable node name, so a
        // component without one keeps the earlier applicationName.
        if (deploymentComponent != null && deploymentComponent.getSelectableNodeName() != null) {
            this.applicationName = deploymentComponent.getSelectableNodeName();
        }
    }

    public EnvType getEnvType() {
        return envType;
    }

    public void setEnvType(EnvType envType) {
        this.envType = envType;
    }

    public boolean isRequiresApproval() {
        return requiresApproval;
    }

    public void setRequiresApproval(boolean requiresApproval) {
        this.requiresApproval = requiresApproval;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * @return the server display name (node, in the deployment tree)
     */
    public String getNodeName() {
        // Same value as getServerName, under the tree's node wording.
        return serverName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    /**
     * @return the installation name (cell, in the deployment tree)
     */
    public String getCellName() {
        return environmentName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public DeploymentPackage getDeploymentPackage() {
        return deploymentPackage;
    }

    public void setDeploymentPackage(DeploymentPackage deploymentPackage) {
        this.deploymentPackage = deploymentPackage;
    }

    /**
     * @return true when the request belongs to a batch of ordered requests
     */
    public boolean isBatchRequest() {
        // For example batchId 7 gives true even when batchIdx is null, while a null batchId gives
        // false whatever the other batch fields hold.
        return batchId != null;
    }

    public BigDecimal getBatchId() {
        return batchId;
    }

    public void setBatchId(BigDecimal batchId) {
        this.batchId = batchId;
    }

    public Integer getBatchIdx() {
        return batchIdx;
    }

    public void setBatchIdx(Integer batchIdx) {
        this.batchIdx = batchIdx;
    }

    public String getPredecessors() {
        return predecessors;
    }

    public void setPredecessors(String predecessors) {
        this.predecessors = predecessors;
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

    /**
     * @return minutes to wait for a manual step
     */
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

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public String getCronValue() {
        return cronValue;
    }

    public void setCronValue(String cronValue) {
        this.cronValue = cronValue;
    }

    public Date getCronEndDate() {
        return cronEndDate;
    }

    public void setCronEndDate(Date cronEndDate) {
        this.cronEndDate = cronEndDate;
    }
}
