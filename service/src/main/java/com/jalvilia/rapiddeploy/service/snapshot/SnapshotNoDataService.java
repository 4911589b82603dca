/*
 * Declares the snapshot no-data service as a lazy-loading model service for SnapshotNoData
 * records. Its methods join a caller's transaction when one is open, and exceptions thrown through
 * them do not mark that transaction for rollback.
 */
package com.jalvilia.rapiddeploy.service.snapshot;

import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface SnapshotNoDataService extends RapidDeployService, LazyModelService<SnapshotNoData> {

}
