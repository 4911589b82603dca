/*
 * Callback receiving a deployment request with its previous and new job status on each status
 * change.
 */
package com.jalvilia.rapiddeploy.service.deploy.subjects;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentRequest;

public interface SubjectDeploymentRequestStatus {
	void statusChanged(DeploymentRequest request, JobStatus oldStatus, JobStatus newStatus);
}
