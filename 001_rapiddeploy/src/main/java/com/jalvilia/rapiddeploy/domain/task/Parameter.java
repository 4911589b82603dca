package com.jalvilia.rapiddeploy.domain.task;

public class Parameter {
}
