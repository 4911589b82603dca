package com.jalvilia.rapiddeploy.domain.task.xjc;

public class MvTarget {
}
