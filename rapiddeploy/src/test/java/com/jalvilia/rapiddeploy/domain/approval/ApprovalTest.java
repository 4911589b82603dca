/*
 * Checks DeploymentApproval's voting rule, where one decision is created for each approval group
 * of the target environment. The request built here has two groups, so it has two decisions, and
 * the tests decide them one by one.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

import org.junit.jupiter.api.Test;

class ApprovalTest {

    /**
     * The same user makes the request and decides every decision, so the outcomes depend only on
     * the approve and reject calls.
     */
    private final UserDetail user = new UserDetail("ann", null, true, SourceType.RD, null, null, null, null, null, null);

    private Approval request() {
        EnvType prod = new EnvType("PROD", true);
        prod.getDeploymentApprovalGroups().add("managers");
        prod.getDeploymentApprovalGroups().add("testers");
        // The numeric 7 becomes the string reference id "7", as checked below.
        return DeploymentApproval.createApprovalRequest(user, "release", prod, 7, "shop", "srv1", "prod", null, "1.0");
    }

    @Test
    void approvedOnlyWhenEveryGroupApproved() {
        Approval approval = request();
        assertEquals(ApprovalType.deployment, approval.getApprovalType());
        assertEquals("7", approval.getRefId());
        assertEquals(2, approval.getApprovalDecisions().size());
        approval.getApprovalDecisions().get(0).approve(user, "ok");
        // With one of two groups approved, the request is still waiting.
        assertTrue(approval.isWaitingForApproval());
        approval.getApprovalDecisions().get(1).approve(user, "ok");
        assertTrue(approval.isApproved());
        assertFalse(approval.isWaitingForApproval());
    }

    @Test
    void rejectedAsSoonAsOneGroupRejects() {
        Approval approval = request();
        // A single rejection, here by the second group while the first is still open, is enough to
        // make the whole request rejected.
        approval.getApprovalDecisions().get(1).reject(user, "no");
        assertTrue(approval.isRejected());
        assertFalse(approval.isApproved());
        assertFalse(approval.isWaitingForApproval());
        ApprovalDecision decided = approval.getApprovalDecisions().get(1);
        // A decision that has been made cannot be changed: approving it after the rejection throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> decided.approve(user, "changed my mind"));
    }
}
