/*
 * Approval subclass for a deployment job. The factory method runs the private constructor, which
 * has the base class create one decision per deployment approval group of the EnvType, with the
 * job id as refId. It then copies the project, server, environment, application and version names.
 * appendDetails prints those values in a fixed order.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * The approval of a deployment job, asked of the deployment approval groups of the target's environment type.
 */
@Entity
@DiscriminatorValue("deployment")
public class DeploymentApproval extends Approval {

    private static final long serialVersionUID = -1011925839002786575L;

    private String envTypeName;

    private String projectName;

    private String nodeName;

    private String environmentName;

    private String applicationName;

    private String version;

    protected DeploymentApproval() {
    }

    /**
     * The requester and envType must be non-null, because both are dereferenced. The note becomes
     * the base reason.
     */
    public static DeploymentApproval createApprovalRequest(UserDetail requester, String note, EnvType envType, Number jobId,
            String projectName, String nodeName, String environmentName, String applicationName, String version) {
        DeploymentApproval approval = new DeploymentApproval(requester.getUsername(), note, jobId, envType);
        approval.envTypeName = envType.getName();
        approval.projectName = projectName;
        approval.nodeName = nodeName;
        approval.environmentName = environmentName;
        approval.applicationName = applicationName;
        approval.version = version;
        return approval;
    }

    private DeploymentApproval(String requesterName, String note, Number jobId, EnvType envType) {
        // If getDeploymentApprovalGroups returns no groups, no decisions are created, so the
        // approval stays waiting.
        super(ApprovalType.deployment, requesterName, note, jobId, envType.getDeploymentApprovalGroups());
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append("Project: ").append(projectName).append("\n");
        sb.append("Server: ").append(nodeName).append("\n");
        sb.append("Environment: ").append(environmentName).append("\n");
        // Only the application line is optional; the other lines print "null" when their value is
        // missing.
        if (applicationName != null) {
            sb.append("Application: ").append(applicationName).append("\n");
        }
        sb.append("Environment Type: ").append(envTypeName).append("\n");
        sb.append("Package Version: ").append(version).append("\n");
    }
}
