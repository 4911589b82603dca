/*
 * Serves pending environment configuration changes as a named injectable bean. Lookups by id go
 * straight to the injected repository, while the generic operations inherited from
 * AbstractLazyModelService reach that same repository through getEntityRepository.
 */
package com.jalvilia.rapiddeploy.service.deploy.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.repository.JpaBase;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;
import com.jalvilia.rapiddeploy.service.AbstractLazyModelService;
import com.jalvilia.rapiddeploy.service.deploy.environment.EnvConfigPendingChangeService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

@Named(value = "envConfigPendingChangeService")
public class EnvConfigPendingChangeServiceImpl extends AbstractLazyModelService<EnvConfigPendingChange>
        implements EnvConfigPendingChangeService {

    @Inject
    private EnvConfigPendingChangeRepository envConfigPendingChangeRepository;

    @Override
    public EnvConfigPendingChange loadChangeById(Long id) {
        return envConfigPendingChangeRepository.findByIdWithProjectAndDC(id);
    }

    @Override
    protected JpaBase<EnvConfigPendingChange> getEntityRepository() {
        // The raw cast gives the base class the generic JpaBase type it expects, through an
        // unchecked conversion.
        return (JpaBase) envConfigPendingChangeRepository;
    }
}
