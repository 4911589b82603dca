/*
 * Runs job plans whose single step is an approval action and checks how the approval service sees
 * the pending approval that results. The PlanRuns helpers start the plan, wait on the job's status
 * and read its log. The job holds REQUESTED_EXECUTING while it waits for approval, then ends
 * CANCELLED or FAILED as each test drives it.
 */
package com.jalvilia.rapiddeploy.service.approval;

import static com.jalvilia.rapiddeploy.domain.job.JobStatus.REQUESTED_EXECUTING;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class ApprovalServiceTest {

    private final ApprovalService approvalService = bean(ApprovalService.class);

    /**
     * Builds the XML of one pipeline step that requests approval from the named security group.
     */
    static String approvalStep(String group) {
        return "<step><approvalAction><requestName>release</requestName><requestReason>go live</requestReason>"
                + "<securityGroupName>" + group + "</securityGroupName></approvalAction></step>";
    }

    @Test
    void showsThePendingApprovalToItsGroupAndDropsItWhenTheJobIsCancelled() throws Exception {
        Integer jobId = run("asPending", approvalStep("Administrators"));
        // The job waits in REQUESTED_EXECUTING while its approval is pending.
        assertEquals(REQUESTED_EXECUTING, waitFor(jobId, REQUESTED_EXECUTING));
        JobRequest job = jobs().loadManagedRequest(jobId);
        Approval approval = approvalService.loadApproval(job);
        assertEquals("mvadmin", approval.getRequesterName());
        assertEquals(List.of("Administrators"), approvalService.getPendingApprovalGroups(approval));
        // Loading the approval by its id and then loading its request leads back to the same job.
        assertEquals(jobId, approvalService.loadRequest(approvalService.loadApproval(approval.getId())).getId());
        // The signed-in super user counts as an approver of this Administrators request and has
        // pending approvals.
        UserDetail superUser = (UserDetail) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertTrue(approvalService.isUserDeploymentApprover(superUser, job));
        assertTrue(approvalService.hasCurrentUserPendingApprovals());

        // Cancelling the request ends the job as CANCELLED and removes its approval, so loading
        // the approval for the job gives null.
        ok(approvalService.cancelApprovalRequest("mvadmin", job));
        assertEquals(JobStatus.CANCELLED, finished(jobId));
        assertNull(approvalService.loadApproval(jobs().loadRequest(jobId)));
    }

    @Test
    void anApprovalOfAnUnknownGroupFailsTheStep() throws Exception {
        // A group name that no group has makes the step fail, and the job log names the missing
        // group.
        Integer jobId = run("asNoGroup", approvalStep("asNoSuchGroup"));
        assertEquals(JobStatus.FAILED, finished(jobId));
        assertTrue(log(jobId).contains("Group [asNoSuchGroup] not found."));
    }
}
