package com.jalvilia.rapiddeploy.domain.job;

public class PackageCreationJobRequest extends JobRequest {
}
