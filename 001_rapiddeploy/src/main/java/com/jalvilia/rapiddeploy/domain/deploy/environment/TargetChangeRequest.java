package com.jalvilia.rapiddeploy.domain.deploy.environment;

public class TargetChangeRequest {
}
