package com.jalvilia.rapiddeploy.domain.task.core;

public class AbstractJalviLiaTask {
}
