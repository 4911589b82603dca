/*
 * Looks up configuration changes waiting for approval. One lookup finds a single change by id and
 * fetches its project, target, application and environment in the same query. The other lists all
 * changes of a project.
 */
package com.jalvilia.rapiddeploy.repository.deploy.environment;

import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The target configuration changes waiting for approval.
 */
@Named("envConfigPendingChangeRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class EnvConfigPendingChangeRepository extends JpaBase<EnvConfigPendingChange> {

    public EnvConfigPendingChangeRepository() {
        super(EnvConfigPendingChange.class);
    }

    /**
     * @return the change with its project and target loaded
     * @throws EmptyResultDataAccessException when there is no such change
     */
    public EnvConfigPendingChange findByIdWithProjectAndDC(Long id) {
        // Left joins keep a change whose project, target or environment is null, and the fetch
        // loads those related rows in this one query.
        return single(entityManager.createQuery("select c from EnvConfigPendingChange c left join fetch c.project"
                + " left join fetch c.deploymentComponent d left join fetch d.deployableComponent"
                + " left join fetch c.environment where c.id = :id", EnvConfigPendingChange.class).setParameter("id", id));
    }

    public List<EnvConfigPendingChange> findByProjectName(String projectName) {
        // The path c.project.name is an inner join, so changes without a project never match;
        // results come in ascending id.
        return entityManager.createQuery("select c from EnvConfigPendingChange c where c.project.name = :project"
                + " order by c.id", EnvConfigPendingChange.class).setParameter("project", projectName).getResultList();
    }
}
