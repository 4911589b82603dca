package com.jalvilia.rapiddeploy.domain.log;

public class JobFileLog extends RapidDeployLog {
}
