/*
 * Deploys the remote agent to each hostname of the step's named server through the transport
 * chosen for that server, and optionally starts it on each host right after its deploy. Hosts are
 * handled one at a time, in the order the hostname helper returns them. The first error message
 * from either call stops the loop, so hosts handled earlier stay deployed and later ones are not
 * attempted.
 */
package com.jalvilia.rapiddeploy.service.jobplan.step;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployAgentStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.service.job.JobLogWriter;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class DeployAgentStepActionRunner extends AbstractStepActionRunner {
	private static final long serialVersionUID = -1367028580988873396L;
	private final DeployAgentStepAction deployAgentStepAction;
	public DeployAgentStepActionRunner(DeployAgentStepAction deployAgentStepAction, PipelineJobRequest jobRequest, JobLogWriter jobLogWriter) {
		super(jobRequest, jobLogWriter);
		this.deployAgentStepAction = deployAgentStepAction;
	}
	@Override
	public void execute() throws CommandExecutionException {
		try {
			Server server = getServerRepository().findByName(deployAgentStepAction.getServerName(), true);
			IPluginTransport transport = TransportHandlerFactory.getTransportImpl(server);
			List<Message> msgs;
			for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				getJobLogWriter().logMessage("Deploying Remote Agent in host [" + hostname + "].");
				msgs = transport.deployAgent(hostname);
				// Messages are logged before the error check, so the job log holds the transport's
				// own explanation ahead of the generic failure. A null or empty list counts as
				// success.
				if (CollectionUtils.isNotEmpty(msgs)) {
					getJobLogWriter().logMessages(msgs);
					if (hasAnyErrorMessage(msgs)) {
						throw new CommandExecutionException("Something went wrong on deploying Remote Agent.");
					}
				}
				// The start runs on the same host right after a successful deploy, so with start
				// enabled each host is deployed and started before the next host is touched.
				if (deployAgentStepAction.isStartAgent()) {
					msgs = transport.startAgent(hostname);
					if (CollectionUtils.isNotEmpty(msgs)) {
						getJobLogWriter().logMessages(msgs);
						if (hasAnyErrorMessage(msgs)) {
							throw new CommandExecutionException("Something went wrong on deploying Remote Agent.");
						}
					}
				}
			}
		} catch (CommandExecutionException e) {
			// This is already the declared failure type, so it passes through unchanged instead of
			// being wrapped a second time by the catch-all below.
			throw e;
		} catch (Throwable e) {
			// Any other failure, including runtime errors from the repository or the transport,
			// becomes a CommandExecutionException that keeps the original as its cause.
			throw new CommandExecutionException(e.getMessage(), e);
		}
	}
}
