package com.jalvilia.rapiddeploy.domain.approval;

public class PipelineApproval extends Approval {
}
