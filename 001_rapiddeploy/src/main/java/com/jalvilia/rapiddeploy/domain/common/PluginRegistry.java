package com.jalvilia.rapiddeploy.domain.common;

public class PluginRegistry {
}
