package com.jalvilia.rapiddeploy.domain.jobplan;

public class OrchestrationJob extends AbstractJob {
}
