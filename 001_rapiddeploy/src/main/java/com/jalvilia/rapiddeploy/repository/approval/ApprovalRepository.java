package com.jalvilia.rapiddeploy.repository.approval;

public class ApprovalRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.approval.Approval> {
}
