package com.jalvilia.rapiddeploy.domain.job;

public class PromoteJobRequest extends JobRequest {
}
