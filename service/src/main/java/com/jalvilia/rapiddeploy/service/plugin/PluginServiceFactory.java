/*
 * Looks up the bean named "pluginService" in the application context held by AppContext and
 * returns it cast to IPluginService, rather than constructing one.
 */
package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginServiceFactory {

	protected static final Log log = LogFactory.getLog(PluginServiceFactory.class);

	public static IPluginService createPluginService() {
		if (log.isTraceEnabled()) {
			log.trace("Getting initialised plugin service...");
		}
		return (IPluginService) AppContext.get().getBean("pluginService");
	}

}
