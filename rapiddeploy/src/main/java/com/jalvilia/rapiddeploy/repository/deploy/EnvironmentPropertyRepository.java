/*
 * Offers the inherited JpaBase operations for EnvironmentProperty entities and adds no queries of
 * its own.
 */
package com.jalvilia.rapiddeploy.repository.deploy;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The environment variables of the servers.
 */
@Named("environmentPropertyRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class EnvironmentPropertyRepository extends JpaBase<EnvironmentProperty> {

    /**
     * An EmptyResultDataAccessException from an inherited lookup does not roll back the
     * surrounding transaction.
     */
    public EnvironmentPropertyRepository() {
        super(EnvironmentProperty.class);
    }
}
