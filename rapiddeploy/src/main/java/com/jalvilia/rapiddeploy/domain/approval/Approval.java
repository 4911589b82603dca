/*
 * Single-table JPA base entity for approval requests, with one subclass per ApprovalType told
 * apart by the APPROVAL_TYPE column. The protected constructor creates one REQUESTED
 * ApprovalDecision for each group name. Decisions are then approved or rejected one by one, and
 * isApproved, isRejected and isWaitingForApproval derive the overall state from them on every
 * call. toDetails builds the log text and calls the subclass's appendDetails for the type-specific
 * lines.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A request for approval of a job or a change (refId: the id of the job request or pending change), with one
 * decision per security group asked. It is approved once every group approved, rejected as soon as one rejected,
 * and waits for approval until then.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = Approval.TYPE_COLUMN)
public abstract class Approval implements Serializable {

    private static final long serialVersionUID = 8337567452398779563L;

    /**
     * Package-private so the discriminator annotation and the approvalType mapping name the same
     * column, which lets the subclass's discriminator value be read back into approvalType.
     */
    static final String TYPE_COLUMN = "APPROVAL_TYPE";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The discriminator value, read-only: the subclass sets it. */
    @Enumerated(EnumType.STRING)
    @Column(name = TYPE_COLUMN, insertable = false, updatable = false)
    private ApprovalType approvalType;

    /**
     * Stored as text: the constructor turns a Number such as 42 into "42".
     */
    @Column(nullable = false)
    private String refId;

    private String requesterName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date requestDate;

    @Lob
    private String reason;

    /**
     * The decisions belong to this approval: cascade ALL saves and deletes them with it, and
     * orphan removal deletes a decision dropped from the list. They load eagerly with the
     * approval, ordered by decision id.
     */
    @OneToMany(mappedBy = "approval", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("id")
    private List<ApprovalDecision> approvalDecisions = new ArrayList<>();

    /**
     * No-argument constructor required by JPA.
     */
    protected Approval() {
    }

    protected Approval(ApprovalType approvalType, String requesterName, String reason, Number refId,
            Collection<String> groupNames) {
        this.approvalType = approvalType;
        this.requesterName = requesterName;
        this.reason = reason;
        this.refId = String.valueOf(refId);
        // The request date is the moment the object is constructed, not the moment it is
        // persisted.
        this.requestDate = new Date();
        // One decision per name, in collection order. A repeated name gets a decision of its own,
        // and an empty collection leaves the list empty.
        for (String groupName : groupNames) {
            approvalDecisions.add(new ApprovalDecision(this, groupName));
        }
    }

    public boolean isApproved() {
        // Without this guard an empty list would count as approved, because the loop below would
        // find no unapproved decision.
        if (approvalDecisions.isEmpty()) {
            return false;
        }
        for (ApprovalDecision decision : approvalDecisions) {
            if (!decision.isApproved()) {
                return false;
            }
        }
        return true;
    }

    /**
     * One rejected decision is enough, even while other groups are still REQUESTED.
     */
    public boolean isRejected() {
        for (ApprovalDecision decision : approvalDecisions) {
            if (decision.isRejected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isWaitingForApproval() {
        // For decisions [APPROVED, REQUESTED], neither test holds, so the request is waiting. With
        // no decisions at all it waits forever.
        return !isRejected() && !isApproved();
    }

    /**
     * A readable account of the request and of each group's decision, for job logs.
     */
    public String toDetails() {
        StringBuilder sb = new StringBuilder();
        // The id is null until the entity has been persisted.
        sb.append("Approval ID: ").append(id).append("\n");
        sb.append("Approval Type: ").append(approvalType).append("\n");
        sb.append("Reference ID: ").append(refId).append("\n");
        sb.append("Requester: ").append(requesterName).append("\n");
        sb.append("Request Date: ").append(requestDate).append("\n");
        if (reason != null) {
            sb.append("Reason: ").append(reason).append("\n");
        }
        appendDetails(sb);
        // For decisions [APPROVED, REJECTED] this prints REJECTED, and for [APPROVED, APPROVED] it
        // prints APPROVED.
        sb.append("Status: ").append(isRejected() ? "REJECTED" : isApproved() ? "APPROVED" : "WAITING FOR APPROVAL");
        for (ApprovalDecision decision : approvalDecisions) {
            sb.append("\n  ").append(decision.toDetails());
        }
        return sb.toString();
    }

    /**
     * Adds the lines describing what is to be approved.
     */
    protected abstract void appendDetails(StringBuilder sb);

    public Long getId() {
        return id;
    }

    public ApprovalType getApprovalType() {
        return approvalType;
    }

    public String getRefId() {
        return refId;
    }

    public String getRequesterName() {
        return requesterName;
    }

    /**
     * The managed list itself is returned, so changes made through it are cascaded on the next
     * save.
     */
    public List<ApprovalDecision> getApprovalDecisions() {
        return approvalDecisions;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [id=" + id + ", approvalType=" + approvalType + ", refId=" + refId
                + ", requesterName=" + requesterName + ", approvalDecisions=" + approvalDecisions + "]";
    }
}
