package com.jalvilia.rapiddeploy.repository.job;

public class JobRequestRepository extends com.jalvilia.rapiddeploy.repository.JpaBase<com.jalvilia.rapiddeploy.domain.job.JobRequest> {
}
