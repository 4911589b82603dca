package com.jalvilia.rapiddeploy.domain.orchestration;

public class BatchDefinition {
}
