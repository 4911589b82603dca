package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A template plugin: gives the configuration files of a new project.
 */
public interface IPluginTemplate {

    /**
     * Each target file is mapped to a stream holding the content for it.
     */
    Map<File, InputStream> getConfigurationFiles() throws Exception;
}
