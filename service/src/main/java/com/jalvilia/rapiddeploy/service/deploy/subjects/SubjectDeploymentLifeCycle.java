/*
 * Callbacks for a deployment's log-file events: change, opening, deletion, reader closing and the
 * final job status.
 */
package com.jalvilia.rapiddeploy.service.deploy.subjects;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;

public interface SubjectDeploymentLifeCycle {
    void fileChanged(String executionSource);

    void fileOpened();

    void fileDeleted();

    void readerClosed();

    void executionFinished(JobStatus status);
}
