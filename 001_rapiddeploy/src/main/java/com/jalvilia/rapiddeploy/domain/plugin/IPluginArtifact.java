package com.jalvilia.rapiddeploy.domain.plugin;

public interface IPluginArtifact {
}
