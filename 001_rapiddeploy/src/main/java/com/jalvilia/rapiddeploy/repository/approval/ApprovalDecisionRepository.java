package com.jalvilia.rapiddeploy.repository.approval;

public class ApprovalDecisionRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision> {
}
