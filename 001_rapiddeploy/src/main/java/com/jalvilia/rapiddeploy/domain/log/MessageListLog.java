package com.jalvilia.rapiddeploy.domain.log;

public class MessageListLog extends RapidDeployLog {
}
