package com.jalvilia.rapiddeploy.domain.log;

public class RapidDeployLog {
}
