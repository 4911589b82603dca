package com.jalvilia.rapiddeploy.repository.plugin;

public class PluginDataSetRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet> {
}
