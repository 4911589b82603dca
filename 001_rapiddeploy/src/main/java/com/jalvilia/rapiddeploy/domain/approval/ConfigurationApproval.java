package com.jalvilia.rapiddeploy.domain.approval;

public class ConfigurationApproval extends Approval {
}
