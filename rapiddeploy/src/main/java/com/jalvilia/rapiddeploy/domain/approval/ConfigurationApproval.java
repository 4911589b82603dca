/*
 * Approval subclass for a pending configuration change. The factory method runs the private
 * constructor, which has the base class create one decision per configuration approval group of
 * the EnvType. It then copies the descriptive names and the change log onto the entity.
 * appendDetails prints those copies, so the details need no EnvType later.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;

/**
 * The approval of a pending target configuration change, asked of the configuration approval groups of the
 * target's environment type.
 */
@Entity
@DiscriminatorValue("configuration")
public class ConfigurationApproval extends Approval {

    private static final long serialVersionUID = 3962216658290369155L;

    /**
     * Only the EnvType's name is stored, not the EnvType itself.
     */
    private String envTypeName;

    private String projectName;

    private String hostname;

    private String environmentName;

    private String nodeName;

    @Lob
    @Column(name = "CHANGE_LOG")
    private String changeLog;

    protected ConfigurationApproval() {
    }

    /**
     * The requester and envType are dereferenced, so they must be non-null. The note becomes the
     * base reason and changeId becomes the refId. The fields are set after construction because
     * the decisions are created in the super constructor.
     */
    public static ConfigurationApproval createApprovalRequest(UserDetail requester, String note, EnvType envType,
            Number changeId, String projectName, String hostname, String environmentName, String nodeName,
            String changeLog) {
        ConfigurationApproval approval = new ConfigurationApproval(requester.getUsername(), note, changeId, envType);
        approval.envTypeName = envType.getName();
        approval.projectName = projectName;
        approval.hostname = hostname;
        approval.environmentName = environmentName;
        approval.nodeName = nodeName;
        approval.changeLog = changeLog;
        return approval;
    }

    private ConfigurationApproval(String requesterName, String note, Number changeId, EnvType envType) {
        // Each group name returned by getConfigurationApprovalGroups becomes one REQUESTED
        // decision. If there are none, the approval can never become approved.
        super(ApprovalType.configuration, requesterName, note, changeId, envType.getConfigurationApprovalGroups());
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        sb.append("Project: ").append(projectName).append("\n");
        sb.append("Target: ").append(nodeName).append("\n");
        sb.append("Server: ").append(hostname).append("\n");
        sb.append("Environment: ").append(environmentName).append("\n");
        sb.append("Environment Type: ").append(envTypeName).append("\n");
        // The change log is appended as is, with no label, after the fixed lines. A null log is
        // skipped, but the fixed lines print "null" for missing values.
        if (changeLog != null) {
            sb.append(changeLog).append("\n");
        }
    }
}
