package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;

import java.util.List;

/**
 * A project migration plugin: turns the files of a project from another tool into a RapidDeploy project.
 */
public interface IPluginProjectMigration extends IPluginFunction {

    /**
     * Declares no checked exception, so the outcome comes back as messages.
     */
    List<Message> doMigration();
}
