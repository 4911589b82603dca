package com.jalvilia.rapiddeploy.domain.job;

public class PipelineJobRequest extends JobRequest {
}
