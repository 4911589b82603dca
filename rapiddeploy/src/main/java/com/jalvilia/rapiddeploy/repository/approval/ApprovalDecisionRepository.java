/*
 * Counts the decisions still requested of a set of security groups, leaving out approvals that any
 * group has rejected. Group names are gathered first, so a null or empty set yields zero without a
 * query. The not-rejected condition is shared with ApprovalRepository.
 */
package com.jalvilia.rapiddeploy.repository.approval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The decisions security groups owe on approval requests.
 */
@Named("approvalDecisionRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class ApprovalDecisionRepository extends JpaBase<ApprovalDecision> {

    public ApprovalDecisionRepository() {
        super(ApprovalDecision.class);
    }

    /**
     * @return the number of decisions still requested of those groups, on approvals nobody rejected
     */
    public long countPendingDecisions(Collection<Group> groups) {
        List<String> groupNames = new ArrayList<>();
        if (groups != null) {
            for (Group group : groups) {
                groupNames.add(group.getName());
            }
        }
        // With no group names nothing can match, so the query is skipped.
        if (groupNames.isEmpty()) {
            return 0;
        }
        // NOT_REJECTED refers to the parameter rejected, so it must be bound here along with
        // groups and requested; a decision whose approval another group rejected is not counted.
        return entityManager.createQuery("select count(d) from ApprovalDecision d join d.approval a"
                + " where d.groupName in :groups and d.status = :requested and" + ApprovalRepository.NOT_REJECTED, Long.class)
                .setParameter("groups", groupNames).setParameter("requested", ApprovalDecision.Status.REQUESTED)
                .setParameter("rejected", ApprovalDecision.Status.REJECTED).getSingleResult();
    }
}
