/*
 * Finds report plugins through a plugin service built once per instance by PluginServiceFactory
 * and runs them against a container-managed EntityManager. generateReport goes through
 * loadReportingPlugin, which initialises the plugin, then hands the EntityManager and the caller's
 * PluginData to that plugin's own generateReport. The EntityManager arrives through the setter and
 * is closed in preDestroy.
 */
package com.jalvilia.rapiddeploy.service.report.impl;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.jpa.JpaAccessor;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.report.AbstractReportHandler;
import com.jalvilia.rapiddeploy.service.report.ReportingService;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Named;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("reportingService")
public class ReportingServiceImpl implements ReportingService {

	private static final Log log = LogFactory.getLog(ReportingServiceImpl.class);
    
    private EntityManager entityManager;
    private final IPluginService pluginService = PluginServiceFactory.createPluginService();
    
    /**
     * Injected from the rd-domain-pu persistence unit; generateReport relies on it being set
     * before any report runs.
     */
    @PersistenceContext(name = "rd-domain-pu")
    public void setEntityManager(final EntityManager entityManager) {
    	this.entityManager = entityManager;
    }
    
    @PreDestroy
    public void preDestroy() {
    	JpaAccessor.closeEntityManager(entityManager);
    }
    
    /**
     * Returns null when no plugin matches; otherwise init is called on every load, before the
     * plugin is returned, and its name, type and data are logged at debug level.
     */
    @Override
	public IPluginFunction loadReportingPlugin(final String name, final PluginType type, final String version) {
    	IPluginFunction plugin = pluginService.getPluginByNameAndTypeAndVersion(name, type, version);
    	if (plugin != null) {
    		plugin.init();
        	if (log.isDebugEnabled()) {
        		log.debug("Loaded Plugin: " + plugin.getPluginName() + " " + String.valueOf(plugin.getPluginType())
        				+ " " + plugin.getPluginData().toString());
    		}
    	}
    	return plugin;
	}
    
    @Override
	public List<IPluginFunction> getAllReportingPlugins() {
		return pluginService.getPluginsByType(PluginType.report);
	}
    
    /**
     * Loads the report plugin by name with a null version and casts it to AbstractReportHandler,
     * so the name must resolve to such a handler for the report to be generated.
     */
    @Override
    public byte[] generateReport(final String reportName, final PluginData data) throws RapidDeployException {
		final AbstractReportHandler<?> reportPlugin = (AbstractReportHandler<?>) loadReportingPlugin(reportName, PluginType.report, null);
		return reportPlugin.generateReport(entityManager, data);
    }
}
