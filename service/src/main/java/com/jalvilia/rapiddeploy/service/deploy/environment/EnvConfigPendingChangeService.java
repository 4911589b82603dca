/*
 * Declares loading of a pending environment configuration change by id. Under the type-level
 * setting it joins an existing transaction and does not roll back on exceptions.
 */
package com.jalvilia.rapiddeploy.service.deploy.environment;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EnvConfigPendingChangeService extends RapidDeployService, LazyModelService<EnvConfigPendingChange> {
	
	public EnvConfigPendingChange loadChangeById(Long id);

}
