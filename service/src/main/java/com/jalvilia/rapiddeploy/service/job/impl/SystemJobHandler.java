/*
 * Wraps a system job request so the shared JobHandler base can build and run a SystemCommand for
 * it, and gives the job a log file path. createCommand turns failures during command construction
 * into JobHandlerException, keeping the failure message as the log file entry when none is set
 * yet. getLogFileName prefers the command's own log file, falls back to a dated file under the
 * logs folder of the home directory, and saves the job once a path is chosen.
 */
package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.job.SystemJobRequest;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.JobHandlerException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.system.SystemCommand;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class SystemJobHandler extends JobHandler<SystemJobRequest> {

  private static final long serialVersionUID = -422936838966084826L;


  public SystemJobHandler(SystemJobRequest jobRequest) {
    super(jobRequest);
  }

  @Override
  protected JobCommand createCommand() throws JobHandlerException {
    try {
      return new SystemCommand(this);
    } catch (CommandInvocationException e) {

      // A blank log file field is filled with the failure message, so the job record keeps a trace
      // of why the command could not be built.
      if (e.getMessage() != null && StringUtils.isBlank(getJobRequest().getLogfile())) {
        getJobRequest().setLogfile(e.getMessage());
      }

      // When the invocation failure wraps a cause, the cause and its message are rethrown in place
      // of the wrapper.
      if (e.getCause() != null) {
        throw new JobHandlerException(e.getCause().getMessage(), e.getCause());
      } else {
        throw new JobHandlerException(e.getMessage(), e);
      }

    } catch (RapidDeployBusinessException e) {
      throw new JobHandlerException(e.getMessage(), e);
    }
  }

  @Override
  protected String getLogFileName() throws JobHandlerException {
    if (StringUtils.isBlank(getJobRequest().getLogfile())) {
      JobCommand command = getCommand(false);
      if (command != null && command.logFile() != null) {
        getJobRequest().setLogfile(command.logFile().getAbsolutePath());
      } else {
        getJobRequest().setLogfile(createSystemJobLogFile());
      }
      // Saving here means later calls find a non-blank value and return it without rebuilding the
      // path.
      saveJob(false);
    }
    return getJobRequest().getLogfile();
  }

  public String createSystemJobLogFile() {
    File systemLogFolder = new File(OsUtils.getMvHome() + File.separator + "logs");
    // mkdirs creates the logs folder and any missing parents, and leaves an existing folder as is.
    systemLogFolder.mkdirs();

    // The parts are joined directly, as RapidDeploy_ then the operation type then the configured
    // date text then .log, with no separator between type and date.
    return systemLogFolder.getAbsolutePath()
        + File.separator //
        + "RapidDeploy_" //
        + getJobRequest().getOperationType() //
        + getGlobalConfig().createDateForLogName() //
        + ".log";
  }

}
