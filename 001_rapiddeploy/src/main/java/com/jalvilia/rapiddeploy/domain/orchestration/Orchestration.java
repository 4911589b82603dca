package com.jalvilia.rapiddeploy.domain.orchestration;

public class Orchestration {
}
