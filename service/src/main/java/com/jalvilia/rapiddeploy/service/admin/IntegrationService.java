/*
 * Declares a service contract for storing and fetching plugin data, where saving needs a
 * transaction and loading joins one only if present; the type-level setting keeps exceptions from
 * forcing a rollback.
 */
package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * API to Access custom {@link ProjectPlugin} configurations and Xml strings per project/plugin.
 * 
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = { Exception.class })
public interface IntegrationService extends RapidDeployService {
	// REQUIRED replaces the type-level SUPPORTS, so a save starts a transaction when the caller
	// has none.
	@Transactional(propagation = Propagation.REQUIRED)
	void savePluginData(PluginData pluginData);

	// Keeps SUPPORTS, running inside the caller's transaction or without one.
	PluginData loadPluginData(String pluginName, String typeName);
}
