/*
 * Base for timer tasks: each run() counts itself, logs a start line with class name, run number
 * and current time, calls the subclass's process(), and logs an end line. An Exception from
 * process() is logged and not rethrown, so the end line is still written.
 */
package com.jalvilia.rapiddeploy.service.timer;

import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JalviLiaTimerTask extends TimerTask implements RapidDeployService {

	private static final Log log = LogFactory.getLog(JalviLiaTimerTask.class);

	/**
	 * Per-instance run counter; the first run() logs number 1.
	 */
	private int count = 0;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		count++;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		log.info("Start " + getClass().getName() + ".run() number: " + count + " date: " + dateFormat.format(Calendar.getInstance().getTime()));
		try {
			process();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		log.info("End " + getClass().getName() + ".run() number: " + count + " date: " + dateFormat.format(Calendar.getInstance().getTime()));
	}

	abstract public void process();

}
