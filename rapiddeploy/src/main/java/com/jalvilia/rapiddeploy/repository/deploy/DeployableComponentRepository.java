package com.jalvilia.rapiddeploy.repository.deploy;

import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The applications (deployable components), known by their names.
 */
@Named("deployableComponentRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class DeployableComponentRepository extends JpaBase<DeployableComponent> {

    public DeployableComponentRepository() {
        super(DeployableComponent.class);
    }

    /**
     * @return the applications no configuration uses any more
     */
    public List<DeployableComponent> findOrphans() {
        // "is empty" tests the collection itself, so every application with no configuration is
        // returned without a join.
        return entityManager.createQuery("select d from DeployableComponent d where d.deploymentComponent is empty",
                DeployableComponent.class).getResultList();
    }

    /**
     * @param fetchDeployments whether its configurations are loaded too
     * @return the application of that name, or null
     */
    public DeployableComponent loadDeployableComponentByName(String name, boolean fetchDeployments) {
        // The lookup is by the name field through a query, not by primary key.
        DeployableComponent component = singleOrNull(entityManager.createQuery(
                "select d from DeployableComponent d where d.name = :name", DeployableComponent.class).setParameter("name", name));
        // Collections are initialized only for a found component, so a miss stays null with no
        // extra work.
        if (component != null && fetchDeployments) {
            initializeCollections(component);
        }
        return component;
    }
}
