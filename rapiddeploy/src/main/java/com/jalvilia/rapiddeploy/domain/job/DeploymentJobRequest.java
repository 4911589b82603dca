/*
 * A job request that deploys one project version to one target, told apart from other JobRequest
 * kinds by the discriminator value DEPLOYMENT. It keeps the target as plain names: server display
 * and host name, installation and configuration. The orchestration batch, data dictionary,
 * variables and, when set later, transport credentials go into the inherited job data, which the
 * getters read back. Project, installation type and version are held through the superclass
 * setters.
 */
package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

import java.util.Set;

/**
 * Deploys a version of a project to a target (server host, installation, configuration), with the
 * orchestration and dictionary taken when it was requested.
 */
@Entity
@DiscriminatorValue("DEPLOYMENT")
public class DeploymentJobRequest extends JobRequest {

    private static final long serialVersionUID = 1L;

    private String serverDisplayName;
    private String serverHostName;
    private String environmentName;
    private String applicationName;
    private boolean latestConfig;
    /**
     * Widened to 1024 characters from the JPA default string length of 255.
     */
    @Column(length = 1024)
    private String jobPackageName;

    /**
     * An empty request: the one JPA fills, or the criteria of a query (no status, so any status matches).
     */
    public DeploymentJobRequest() {
        setStatus(null);
    }

    public DeploymentJobRequest(String projectName, String serverDisplayName, String serverHostName, String environmentName,
            String envTypeName, String applicationName, String version, String userName, BatchDefinition batchDefinition,
            DataDictionary dataDictionary, Set<JobVariable> variables, boolean latestConfig) {
        // Only the user name goes to the superclass constructor; project, installation type and
        // version are then set through inherited setters, and the target names are kept in this
        // class.
        super(userName);
        setProjectName(projectName);
        setEnvTypeName(envTypeName);
        setVersion(version);
        this.serverDisplayName = serverDisplayName;
        this.serverHostName = serverHostName;
        this.environmentName = environmentName;
        this.applicationName = applicationName;
        this.latestConfig = latestConfig;
        // Batch definition, dictionary and variables are kept in the inherited job data, not in
        // columns of this class; getBatchDefinition and getDataDictionary read the first two back,
        // and the variables have no getter here.
        getJobData().setBatchDefinition(batchDefinition);
        getJobData().setDataDictionary(dataDictionary);
        getJobData().setVariables(variables);
    }

    @Override
    public String getJobType() {
        // A fixed label for this kind of job, separate from the stored discriminator value.
        return "Deployment";
    }

    @Override
    public String getDescription() {
        // For project App, version 1.2, installation Test, configuration Web and latestConfig
        // true, the text ends "installation [Test], configuration [Web] with latest
        // configuration"; null values print as "null".
        return "Deployment of project [" + getProjectName() + "] version [" + getVersion() + "] to server [" + getNodeName()
                + "], installation [" + environmentName + "], configuration [" + applicationName + "]"
                + (latestConfig ? " with latest configuration" : "");
    }

    /**
     * The server name is built from display and host name by the inherited createNodeName, and
     * getDescription names the server this way.
     */
    public String getNodeName() {
        return createNodeName(serverDisplayName, serverHostName);
    }

    public BatchDefinition getBatchDefinition() {
        return getJobData().getBatchDefinition();
    }

    public DataDictionary getDataDictionary() {
        return getJobData().getDataDictionary();
    }

    /**
     * The only method here that writes into the job data after construction; this class has no
     * matching getter.
     */
    public void setTransportCredentials(TransportCredentials transportCredentials) {
        getJobData().setTransportCredentials(transportCredentials);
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

    public boolean isLatestConfig() {
        return latestConfig;
    }

    public void setLatestConfig(boolean latestConfig) {
        this.latestConfig = latestConfig;
    }

    public String getJobPackageName() {
        return jobPackageName;
    }

    public void setJobPackageName(String jobPackageName) {
        this.jobPackageName = jobPackageName;
    }
}
