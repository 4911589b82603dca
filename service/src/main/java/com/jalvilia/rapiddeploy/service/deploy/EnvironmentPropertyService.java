/*
 * Declares lookup, insert and delete operations for environment properties under Spring
 * transaction rules, on top of the shared service and lazy-model contracts.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployService;
import com.jalvilia.rapiddeploy.service.LazyModelService;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods join a running transaction if one exists and otherwise run without one; exceptions do
 * not mark the transaction for rollback.
 */
@Transactional(propagation = Propagation.SUPPORTS, noRollbackFor = Exception.class)
public interface EnvironmentPropertyService extends RapidDeployService, LazyModelService<EnvironmentProperty> {

	public EnvironmentProperty findById(Integer id);
	
	/**
	 * REQUIRED starts a transaction when none exists; this method-level setting replaces the
	 * type-level one for this method.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void insertProperty(EnvironmentProperty environmentProperty);

	@Transactional(propagation = Propagation.REQUIRED)
	public void deleteProperty(EnvironmentProperty environmentProperty);

}
