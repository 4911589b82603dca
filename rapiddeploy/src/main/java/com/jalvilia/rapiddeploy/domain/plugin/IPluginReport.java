package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.persistence.EntityManager;

/**
 * A report plugin: generates a report from the database.
 */
public interface IPluginReport extends IPluginFunction {

    /**
     * The report, in the format and with the parameters that the data selects.
     */
    byte[] generateReport(EntityManager entityManager, PluginData data);
}
