package com.jalvilia.rapiddeploy.domain.job;

public class JobRequest {
}
