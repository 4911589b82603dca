/*
 * STAND-IN for a real project migration plugin (see README.md, "Stand-ins (stubs/)").
 * A real project migration plugin turns a project exported by an older RapidDeploy release (or kept by another
 * tool) into a project of this release; none can be had here. This one migrates, for real and with the steps of
 * its base class, a project folder in the older layout: an orchestration (a batchDefinition XML file) without
 * project.xml or data dictionary, one <target>.dict properties file of @@KEYS@@ per target, the target's
 * variables, properties and XPaths in <target>.env, <target>.props and <target>.xpath files, and task parameters
 * naming such files by their suffix. The result is the current layout: the orchestration brought up to the
 * registered tasks (the old one kept as .old), data-dictionary.xml and project.xml.
 */
package com.jalvilia.rapiddeploy.plugins.migration.local;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.service.plugin.migration.project.AbstractProjectMigrationHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local project migration stand-in: a project folder of the older layout into the current layout.
 */
public class LocalProjectMigrationHandler extends AbstractProjectMigrationHandler<Object> {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(LocalProjectMigrationHandler.class);

    public static final String PLUGIN_NAME = "Local Project Migration (v5.2.0)";

    /** what the orchestration file of the older layout holds */
    private static final String ORCHESTRATION_MARK = "<batchDefinition";

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Migrates the files of the project folder (restored there from the exported archive).
     *
     * @return the messages of each step; an error when the folder holds no orchestration or a file fails
     */
    @Override
    public List<Message> doMigration() {
        List<Message> msgs = new ArrayList<>();
        try {
            File orchestrationFile = findOrchestrationFile(ORCHESTRATION_MARK);
            if (orchestrationFile == null) {
                msgs.add(new Message(Severity.ERROR, "Project Migration", "ERROR: The project [" + getProject().getName()
                        + "] holds no orchestration file to migrate."));
                return msgs;
            }
            migrateOrchestration(orchestrationFile, msgs);
            migrateDataDictionary(msgs);
            migrateVariables(msgs);
            migrateConfigurations(msgs);
            saveMigration(msgs);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Project Migration", "ERROR: " + e.getMessage()));
        }
        return msgs;
    }
}
