package com.jalvilia.rapiddeploy.domain.approval;

public class ApprovalDecision {
}
