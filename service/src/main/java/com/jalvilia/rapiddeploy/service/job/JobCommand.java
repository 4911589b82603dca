package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;

import java.io.File;

/**
 * Follows the command pattern defined by the GoF.
 */
public interface JobCommand extends RapidDeployService {
	/**
	 * Interface constants are set once, when the interface is loaded, so later changes to this
	 * property are not picked up.
	 */
	public static final String LOG4J_FILE = PropertyCache.getProperty("deployment.log4j.filename");

	/**
	 * First time execution.
	 */
	public void begin();

	/**
	 * To notify that should continue execution of the execution.
	 */
	public void resume();

	/**
	 * To avoid execution to continue.
	 */
	public void cancel();

	/**
	 * Gets currently active log4j log file.
	 * 
	 * @return Log4j's log file.
	 */
	public File logFile();

	public void addSubscriber(SubjectDeploymentLifeCycle listener);

	public void removeSubscriber(SubjectDeploymentLifeCycle listener);

	/**
	 * Gets command's progress monitor.
	 */
	public ProgressMonitor progressMonitor();

}
