/*
 * Exposes SnapshotNoData records through the shared lazy-model service base. It supplies the
 * injected no-data repository as the repository that base works against, under the bean name
 * snapshotNoDataService.
 */
package com.jalvilia.rapiddeploy.service.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotNoDataRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named("snapshotNoDataService")
public class SnapshotNoDataServiceImpl extends AbstractLazyModelService<SnapshotNoData> implements SnapshotNoDataService {

    @Inject
    private SnapshotNoDataRepository snapshotNoDataRepository;

    @Override
    protected JpaBase<SnapshotNoData> getEntityRepository() {
        // The raw cast makes the repository fit the JpaBase type the base class expects.
        return (JpaBase) snapshotNoDataRepository;
    }

}
