/*
 * Callback invoked with a deployment request and each new log line.
 */
package com.jalvilia.rapiddeploy.service.deploy.subjects;

import com.jalvilia.rapiddeploy.service.deploy.DeploymentRequest;

public interface SubjectDeploymentLogEvents {
    public void newLineAdded(DeploymentRequest request, String line);
}
