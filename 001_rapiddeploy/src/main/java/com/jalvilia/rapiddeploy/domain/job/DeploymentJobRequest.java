package com.jalvilia.rapiddeploy.domain.job;

public class DeploymentJobRequest extends JobRequest {
}
