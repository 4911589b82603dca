package com.jalvilia.rapiddeploy.domain.plugin.resource;

public interface ResourceManager<T> {
}
