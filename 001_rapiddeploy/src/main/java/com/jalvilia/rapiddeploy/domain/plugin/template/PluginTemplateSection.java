package com.jalvilia.rapiddeploy.domain.plugin.template;

public class PluginTemplateSection {
}
