/*
 * Timer task that pushes telemetry data through SecurityService only when GlobalConfig has
 * telemetry enabled and SecurityService reports it accepted. Both checks are made on each run, and
 * any Throwable, Errors included, is logged here instead of reaching the base class.
 */
package com.jalvilia.rapiddeploy.service.timer;

import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("telemetryTimerTask")
public class TelemetryTimerTask extends JalviLiaTimerTask {

	private static final Log log = LogFactory.getLog(TelemetryTimerTask.class);

	@Inject
	private GlobalConfig globalConfig;

	@Inject
	private SecurityService securityService;

	public TelemetryTimerTask() {
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.service.timer.JalviLiaTimerTask#process()
	 */
	@Override
	public void process() {
		if (log.isDebugEnabled()) {
			log.debug("process");
			// With debug logging on, both checks are evaluated here and again below.
			log.debug("Enabled: " + globalConfig.isTelemetryEnabled());
			log.debug("Accepted: " + securityService.isTelemetryAccepted());
		}
		try {
			if (globalConfig.isTelemetryEnabled() && securityService.isTelemetryAccepted()) {
				securityService.pushTelemetryData();
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

}
