package com.jalvilia.rapiddeploy.repository.approval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The approval requests of jobs and configuration changes, with their decisions.
 */
@Named("approvalRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class ApprovalRepository extends JpaBase<Approval> {

    /** Approvals not rejected by any group (parameter rejected): they still wait or were approved. */
    static final String NOT_REJECTED = " not exists (select r from ApprovalDecision r where r.approval = a"
            + " and r.status = :rejected)";

    public ApprovalRepository() {
        super(Approval.class);
    }

    /**
     * @return the approvals of those types still waiting for the decision of that security group
     */
    public List<Approval> findPendingApprovalsBySecurityGroupName(String groupName, ApprovalType... approvalTypes) {
        // No types means nothing can match. The method returns an empty list without querying,
        // which also avoids an empty IN list.
        if (approvalTypes == null || approvalTypes.length == 0) {
            return new ArrayList<>();
        }
        // Distinct keeps one row per approval when the group has several decisions on it. A single
        // rejection by any group hides the approval, even from groups that still owe a decision.
        return entityManager.createQuery("select distinct a from Approval a join a.approvalDecisions d"
                + " where d.groupName = :group and d.status = :requested and a.approvalType in :types and" + NOT_REJECTED
                + " order by a.id", Approval.class)
                .setParameter("group", groupName).setParameter("requested", ApprovalDecision.Status.REQUESTED)
                .setParameter("rejected", ApprovalDecision.Status.REJECTED).setParameter("types", Arrays.asList(approvalTypes)).getResultList();
    }

    /**
     * @param refId the id of the job request or of the pending change
     * @param fetchDecisions whether the decisions are loaded too
     * @return the latest approval of that reference and type
     * @throws EmptyResultDataAccessException when there is none
     */
    public Approval findByRefIdAndType(String refId, ApprovalType approvalType, boolean fetchDecisions) {
        // Newest id first, for a reference that was submitted more than once with the same type.
        Approval approval = single(entityManager.createQuery("select a from Approval a where a.refId = :refId"
                + " and a.approvalType = :type order by a.id desc", Approval.class)
                .setParameter("refId", refId).setParameter("type", approvalType));
        if (fetchDecisions) {
            // The decisions are loaded here only when asked for.
            initializeCollections(approval);
        }
        return approval;
    }
}
