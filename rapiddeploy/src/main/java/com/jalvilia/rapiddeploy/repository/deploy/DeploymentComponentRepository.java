package com.jalvilia.rapiddeploy.repository.deploy;

import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The targets: an application of a project on an installation (deployment components).
 */
@Named("deploymentComponentRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class DeploymentComponentRepository extends JpaBase<DeploymentComponent> {

    public DeploymentComponentRepository() {
        super(DeploymentComponent.class);
    }

    /**
     * @return every target with its project, installation, server and application, for the trees
     */
    public List<DeploymentComponent> findAllDeploymentComponents4HierarchyView() {
        // All paths here are single-valued, so there is one row per target and no distinct is
        // needed. The inner fetches drop targets that lack an application, an installation or a
        // server. The left join keeps targets without a project.
        return entityManager.createQuery("select c from DeploymentComponent c join fetch c.deployableComponent"
                + " join fetch c.environment e join fetch e.server left join fetch c.project", DeploymentComponent.class)
                .getResultList();
    }

    /**
     * @return the names of the projects with a target on that installation
     */
    public List<String> getProjectNamesByEnvironment(Integer environmentId) {
        // The implicit join on project leaves out targets without one. Distinct lists each project
        // name once, in name order.
        return entityManager.createQuery("select distinct c.project.name from DeploymentComponent c"
                + " where c.environment.id = :id order by c.project.name", String.class)
                .setParameter("id", environmentId).getResultList();
    }

    /**
     * @return the names of the projects with a target on an installation of that server
     */
    public List<String> getProjectNamesByServer(String serverDisplayName) {
        // Navigates from the target through its installation to the server, so every installation
        // of the server counts.
        return entityManager.createQuery("select distinct c.project.name from DeploymentComponent c"
                + " where c.environment.server.displayname = :server order by c.project.name", String.class)
                .setParameter("server", serverDisplayName).getResultList();
    }

    /**
     * @return the target of that application, project, installation and server, or null
     */
    public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(String applicationName,
            String projectName, String environmentName, String serverDisplayName) {
        // All four parts must match. A null argument matches nothing, because "= null" is never
        // true in JPQL.
        return singleOrNull(entityManager.createQuery("select c from DeploymentComponent c"
                + " where c.deployableComponent.name = :application and c.project.name = :project"
                + " and c.environment.name = :environment and c.environment.server.displayname = :server",
                DeploymentComponent.class).setParameter("application", applicationName).setParameter("project", projectName)
                .setParameter("environment", environmentName).setParameter("server", serverDisplayName));
    }

    /**
     * @return the target of that application (id), project and installation (id), or null
     */
    public DeploymentComponent loadDeploymentComponentByDeployableComponentAndProjectAndEnvironment(Integer deployableComponentId,
            String projectName, Integer environmentId) {
        // Same lookup by application id and installation id instead of names, with no server
        // needed.
        return singleOrNull(entityManager.createQuery("select c from DeploymentComponent c"
                + " where c.deployableComponent.id = :application and c.project.name = :project"
                + " and c.environment.id = :environment", DeploymentComponent.class)
                .setParameter("application", deployableComponentId).setParameter("project", projectName)
                .setParameter("environment", environmentId));
    }
}
