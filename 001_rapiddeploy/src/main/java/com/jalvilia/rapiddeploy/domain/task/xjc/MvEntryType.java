package com.jalvilia.rapiddeploy.domain.task.xjc;

public enum MvEntryType {
    PROPERTY, VARIABLE, XPATH
}
