package com.jalvilia.rapiddeploy.domain.plugin;

public class DynamicFieldHelper {
}
