package com.jalvilia.rapiddeploy.domain.job;

public class PluginJobRequest extends JobRequest {
}
