/*
 * Copies Java binaries to each hostname of the step's named server through the transport chosen
 * for that server, one host after another. Transport messages go to the job log. The first host
 * whose messages contain an error stops the step with a CommandExecutionException, and later hosts
 * are not attempted.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployJavaStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class DeployJavaStepActionRunner extends AbstractStepActionRunner {
	private static final long serialVersionUID = -1367028580988873396L;
	private final DeployJavaStepAction deployJavaStepAction;
	public DeployJavaStepActionRunner(DeployJavaStepAction deployJavaStepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.deployJavaStepAction = deployJavaStepAction;
	}
	@Override
	public void execute() throws CommandExecutionException {
		try {
			Server server = getServerRepository().findByName(deployJavaStepAction.getServerName(), true);
			IPluginTransport transport = TransportHandlerFactory.getTransportImpl(server);
			List<Message> msgs;
			// If the helper yields no hostnames, the loop body never runs and the step finishes
			// with nothing deployed and no error.
			for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				getJobLogWriter().logMessage("Deploying Java Binaries in host [" + hostname + "].");
				msgs = transport.deployJava(hostname);
				// A null or empty message list is treated as success, and nothing is logged for
				// that host beyond the line above.
				if (CollectionUtils.isNotEmpty(msgs)) {
					getJobLogWriter().logMessages(msgs);
					if (hasAnyErrorMessage(msgs)) {
						throw new CommandExecutionException("Something went wrong on deploying Java Binaries.");
					}
				}
			}
		} catch (CommandExecutionException e) {
			throw e;
		} catch (Throwable e) {
			// Anything other than the step's own failure type is wrapped, keeping its cause, so
			// callers only see the declared exceptions.
			throw new CommandExecutionException(e.getMessage(), e);
		}
	}
}
