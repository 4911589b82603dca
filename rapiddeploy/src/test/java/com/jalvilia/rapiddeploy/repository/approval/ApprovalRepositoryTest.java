/*
 * Checks which approvals count as pending for a security group. Three deployment approvals are
 * raised against an environment type needing groups apr-ops and apr-qa, and one pipeline approval
 * needs only apr-ops. After insertion, one request is approved by apr-ops and another rejected by
 * apr-qa. An approval stays pending for a group until that group decides it, and drops out once
 * any group rejects it. Results can also be narrowed by approval type.
 */
package com.jalvilia.rapiddeploy.repository.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.approval.PipelineApproval;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.repository.JpaTestBase;

class ApprovalRepositoryTest extends JpaTestBase {

    @Test
    void pendingApprovalsOfAGroupAreTheUndecidedOnesNobodyRejected() {
        ApprovalRepository approvals = bean(ApprovalRepository.class);
        ApprovalDecisionRepository decisions = bean(ApprovalDecisionRepository.class);
        UserDetail user = new UserDetail();
        user.setUsername("approver");
        EnvType prod = new EnvType("PROD", true);
        // The decisions are later addressed by index, apr-ops at 0 and apr-qa at 1, which matches
        // this sorted set's order.
        prod.setDeploymentApprovalGroups(new TreeSet<>(Arrays.asList("apr-ops", "apr-qa")));

        Approval approvedByOps = DeploymentApproval.createApprovalRequest(user, null, prod, 1, "p", "s", "e", "a", "1");
        Approval rejectedByQa = DeploymentApproval.createApprovalRequest(user, null, prod, 2, "p", "s", "e", "a", "2");
        Approval waiting = DeploymentApproval.createApprovalRequest(user, null, prod, 3, "p", "s", "e", "a", "3");
        Approval pipeline = PipelineApproval.createApprovalRequest(user, null, "Job", "plan", 4, "plan", "apr-ops");
        for (Approval approval : Arrays.asList(approvedByOps, rejectedByQa, waiting, pipeline)) {
            approvals.insert(approval);
        }
        // Decisions are changed after their approvals were inserted, so each changed decision is
        // saved on its own.
        approvedByOps.getApprovalDecisions().get(0).approve(user, "ok");
        decisions.save(approvedByOps.getApprovalDecisions().get(0));
        rejectedByQa.getApprovalDecisions().get(1).reject(user, "no");
        decisions.save(rejectedByQa.getApprovalDecisions().get(1));

        // For apr-ops, the first request is already decided by ops and the second was rejected by
        // qa, leaving only the third.
        assertEquals(Arrays.asList(waiting.getId()),
                ids(approvals.findPendingApprovalsBySecurityGroupName("apr-ops", ApprovalType.deployment)));
        // Adding the pipeline type brings in the pipeline approval, which names apr-ops; results
        // keep insertion order.
        assertEquals(Arrays.asList(waiting.getId(), pipeline.getId()), ids(approvals.findPendingApprovalsBySecurityGroupName(
                "apr-ops", ApprovalType.deployment, ApprovalType.configuration, ApprovalType.pipeline)));
        // For apr-qa, the ops-approved request is still pending because qa has not decided it,
        // while the rejected one is not.
        assertEquals(Arrays.asList(approvedByOps.getId(), waiting.getId()),
                ids(approvals.findPendingApprovalsBySecurityGroupName("apr-qa", ApprovalType.deployment)));
        // The two undecided apr-ops decisions match the two pending approvals found above, waiting
        // and pipeline.
        assertEquals(2, decisions.countPendingDecisions(Collections.singleton(new Group("apr-ops", null, true, null, null, null))));
        // A group that no approval names has nothing pending.
        assertTrue(approvals.findPendingApprovalsBySecurityGroupName("apr-none", ApprovalType.deployment).isEmpty());
    }

    /**
     * Keeps the repository's order, so the assertions also check ordering.
     */
    private static List<Long> ids(List<Approval> approvals) {
        List<Long> ids = new ArrayList<>();
        for (Approval approval : approvals) {
            ids.add(approval.getId());
        }
        return ids;
    }
}
