/*
 * Approval subclass for an approval step of a pipeline job. It is always asked of exactly one
 * group. The factory method sets the request type, request name and job plan name after the
 * constructor has created the single decision. appendDetails prints them with the group.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.util.Collections;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * The approval asked by an approval step of a pipeline job, of the step's one security group.
 */
@Entity
@DiscriminatorValue("pipeline")
public class PipelineApproval extends Approval {

    private static final long serialVersionUID = 6061734373436221470L;

    private String requestType;

    private String requestName;

    private String jobPlanName;

    /**
     * Kept alongside the single decision's group name, which is the same value.
     */
    private String groupName;

    protected PipelineApproval() {
    }

    public static PipelineApproval createApprovalRequest(UserDetail requester, String reason, String requestType,
            String requestName, Number jobId, String jobPlanName, String groupName) {
        // The job id becomes the refId, and the requester must be non-null.
        PipelineApproval approval = new PipelineApproval(requester.getUsername(), reason, jobId, groupName);
        approval.requestType = requestType;
        approval.requestName = requestName;
        approval.jobPlanName = jobPlanName;
        return approval;
    }

    private PipelineApproval(String requesterName, String reason, Number jobId, String groupName) {
        // The singleton list gives exactly one decision, so that group's answer alone approves or
        // rejects the request.
        super(ApprovalType.pipeline, requesterName, reason, jobId, Collections.singletonList(groupName));
        this.groupName = groupName;
    }

    @Override
    protected void appendDetails(StringBuilder sb) {
        // A requestType of "Deploy" and a requestName of "web" print "Request: Deploy [web]".
        sb.append("Request: ").append(requestType).append(" [").append(requestName).append("]\n");
        sb.append("Pipeline: ").append(jobPlanName).append("\n");
        sb.append("Approval Group: ").append(groupName).append("\n");
    }

    public String getGroupName() {
        return groupName;
    }
}
