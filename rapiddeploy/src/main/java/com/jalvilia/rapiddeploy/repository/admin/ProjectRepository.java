package com.jalvilia.rapiddeploy.repository.admin;

import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The deployment projects, known by their names.
 */
@Named("projectRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class ProjectRepository extends JpaBase<Project> {

    public ProjectRepository() {
        super(Project.class);
    }

    /**
     * @throws UniqueNameException when a project of that name exists
     */
    public void checkProjectName(String name) throws UniqueNameException {
        // A null name never counts as taken. The lookup is by primary key, so only a project
        // stored under exactly this name makes the name taken.
        if (name != null && entityManager.find(Project.class, name) != null) {
            throw new UniqueNameException("The project [" + name + "] already exists.");
        }
    }

    /**
     * Deletes a project with its targets (configurations) and pending changes.
     *
     * @throws EmptyResultDataAccessException when there is no such project
     */
    public void deleteProject(String name) {
        Project project = loadProjectByName(name);
        // the pending changes go first: they refer to the project's configurations
        for (EnvConfigPendingChange change : new ArrayList<>(project.getEnvConfigPendingChange())) {
            entityManager.remove(change);
        }
        entityManager.remove(project);
    }

    @Override
    public List<Project> findAll() {
        return findAll(false);
    }

    public List<Project> findAll(boolean checkIsEnabled) {
        // Results are always ordered by name. The enabled filter is added only when asked for.
        return entityManager.createQuery("select p from Project p" + (checkIsEnabled ? " where p.enabled = true" : "")
                + " order by p.name", Project.class).getResultList();
    }

    /**
     * @return every project with its configurations, for the trees
     */
    public List<Project> findAllProjects4HierarchyView() {
        // The fetch join yields one row per configuration, so without distinct a project with
        // three configurations would come back three times. The left join keeps projects that have
        // no configuration.
        return entityManager.createQuery("select distinct p from Project p left join fetch p.deploymentComponents"
                + " order by p.name", Project.class).getResultList();
    }

    public List<Project> findByOwner(UserDetail owner) {
        // Only the owner's username is compared, so owner must not be null.
        return entityManager.createQuery("select p from Project p where p.owner.username = :owner order by p.name",
                Project.class).setParameter("owner", owner.getUsername()).getResultList();
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such project
     */
    public Project loadProjectByName(String name) {
        return findById(name);
    }
}
