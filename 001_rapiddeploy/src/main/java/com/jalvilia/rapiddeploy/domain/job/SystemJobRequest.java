package com.jalvilia.rapiddeploy.domain.job;

public class SystemJobRequest extends JobRequest {
}
