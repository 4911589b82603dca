/*
 * JPA entity for one group's decision within an Approval. It starts REQUESTED and moves once,
 * through approve or reject, to APPROVED or REJECTED, recording the approver's username, the time
 * and the reason. Any later attempt throws. Approval reads isApproved and isRejected to derive its
 * own state, and calls toDetails for its log text.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * The decision one security group owes on an approval request: requested until a member approves or rejects it.
 */
@Entity
public class ApprovalDecision implements Serializable {

    private static final long serialVersionUID = -5826335264766906931L;

    /**
     * REQUESTED is the only state a decision can leave.
     */
    public enum Status {
        REQUESTED, APPROVED, REJECTED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The owning side of the link: the APPROVAL_ID foreign key lives here, and Approval's list is
     * mapped by this field.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "APPROVAL_ID")
    private Approval approval;

    @Column(nullable = false)
    private String groupName;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private Status status;

    /**
     * Approver name, decision date and reason all stay null while the status is REQUESTED.
     */
    private String approverName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date decisionDate;

    @Lob
    private String reason;

    protected ApprovalDecision() {
    }

    /**
     * Package-private: decisions are created in this package, by Approval's constructor.
     */
    ApprovalDecision(Approval approval, String groupName) {
        this.approval = approval;
        this.groupName = groupName;
        this.status = Status.REQUESTED;
    }

    public void approve(UserDetail approver, String reason) {
        decide(Status.APPROVED, approver, reason);
    }

    public void reject(UserDetail approver, String reason) {
        decide(Status.REJECTED, approver, reason);
    }

    private void decide(Status decision, UserDetail approver, String reason) {
        // A decision cannot be changed or repeated. For example, approving an already rejected
        // decision throws IllegalStateException naming the group and REJECTED.
        if (!isRequested()) {
            throw new IllegalStateException("The decision of group [" + groupName + "] was already taken: " + status);
        }
        this.status = decision;
        // Only the username is kept, so the approver must be non-null.
        this.approverName = approver.getUsername();
        this.decisionDate = new Date();
        this.reason = reason;
    }

    public boolean isRequested() {
        return status == Status.REQUESTED;
    }

    public boolean isApproved() {
        return status == Status.APPROVED;
    }

    public boolean isRejected() {
        return status == Status.REJECTED;
    }

    String toDetails() {
        // A decided entry reads like "Group [ops]: APPROVED by [admin] on <date>, reason: ok",
        // while a pending one reads "Group [ops]: REQUESTED".
        StringBuilder sb = new StringBuilder("Group [").append(groupName).append("]: ").append(status);
        if (!isRequested()) {
            sb.append(" by [").append(approverName).append("] on ").append(decisionDate);
            if (reason != null) {
                sb.append(", reason: ").append(reason);
            }
        }
        return sb.toString();
    }

    public String getGroupName() {
        return groupName;
    }

    public String getApproverName() {
        return approverName;
    }

    @Override
    public String toString() {
        return "ApprovalDecision [groupName=" + groupName + ", status=" + status + ", approverName=" + approverName + "]";
    }
}
