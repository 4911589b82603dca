/*
 * Builds the job handler that matches the concrete type of a job request, checking plugin,
 * promote, deployment, package-creation, system and pipeline requests in that order.
 */
package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PackageCreationJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.domain.job.SystemJobRequest;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PackageCreationJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PluginJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PromoteJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.SystemJobHandler;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named(value = "jobHandlerFactory")
public class JobHandlerFactory {

	public JobHandler<? extends JobRequest> create(JobRequest jobRequest) {
		JobHandler<? extends JobRequest> toRet = null;
		// The first matching instanceof wins, so the order matters only where one request type
		// extends another; an unmatched type or a null request returns null.
		if (jobRequest instanceof PluginJobRequest) {
			toRet = new PluginJobHandler((PluginJobRequest) jobRequest);
		} else if (jobRequest instanceof PromoteJobRequest) {
			toRet = new PromoteJobHandler((PromoteJobRequest) jobRequest);
		} else if (jobRequest instanceof DeploymentJobRequest) {
			toRet = new DeploymentJobHandler((DeploymentJobRequest) jobRequest);
		} else if (jobRequest instanceof PackageCreationJobRequest) {
			toRet = new PackageCreationJobHandler((PackageCreationJobRequest) jobRequest);
		} else if (jobRequest instanceof SystemJobRequest) {
			toRet = new SystemJobHandler((SystemJobRequest) jobRequest);
		} else if (jobRequest instanceof PipelineJobRequest) {
			toRet = new PipelineJobHandler((PipelineJobRequest) jobRequest);
		}
		return toRet;
	}

}
