/*
 * Finds, checks and deletes Environment entities identified by their name together with their
 * server's display name, on top of JpaBase. Most single lookups share byNameAndServer, which can
 * add the ENABLED condition requiring both the environment and its server to be enabled. List
 * queries sort by server display name and then by environment name. single turns an empty result
 * into EmptyResultDataAccessException, while singleOrNull and validateByNameAndServerName report
 * absence as null or false.
 */
package com.jalvilia.rapiddeploy.repository.admin;

import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Named;
import jakarta.persistence.TypedQuery;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The installations (environments), known by their name on a server. An enabled installation is enabled on an
 * enabled server.
 */
@Named("environmentRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class EnvironmentRepository extends JpaBase<Environment> {

    /**
     * The named parameters :name and :server are bound in byNameAndServer.
     */
    private static final String BY_NAME_AND_SERVER = "select e from Environment e where e.name = :name"
            + " and e.server.displayname = :server";

    /**
     * Starts with a space and has no leading keyword, so each use puts "where" or "and" in front
     * of it.
     */
    private static final String ENABLED = " e.environmentEnabled = true and e.server.serverEnabled = true";

    public EnvironmentRepository() {
        super(Environment.class);
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such installation
     */
    public void deleteEnvironment(String environmentName, String serverDisplayName) {
        // Looked up without the enabled check, so disabled installations can be deleted; an
        // unknown one throws before anything is removed.
        Environment environment = findEnvironmentByNameAndServerName(environmentName, serverDisplayName, false);
        // Taking it out of the server's loaded collection keeps that list in step with the removal
        // within this persistence context.
        if (environment.getServer() != null && environment.getServer().getEnvironments() != null) {
            environment.getServer().getEnvironments().remove(environment);
        }
        entityManager.remove(environment);
    }

    public List<Environment> findAll(boolean checkIsEnabled) {
        return entityManager.createQuery("select e from Environment e" + (checkIsEnabled ? " where" + ENABLED : "")
                + " order by e.server.displayname, e.name", Environment.class).getResultList();
    }

    public List<Environment> findEnabledByServerNames(List<String> serverNames) {
        // A null or empty list returns early instead of running an "in" with no values.
        if (serverNames == null || serverNames.isEmpty()) {
            return new ArrayList<>();
        }
        return entityManager.createQuery("select e from Environment e where e.server.displayname in :servers and"
                + ENABLED + " order by e.server.displayname, e.name", Environment.class)
                .setParameter("servers", serverNames).getResultList();
    }

    /**
     * @param checkIsEnabled whether a disabled installation counts as not found
     * @throws EmptyResultDataAccessException when there is no such (enabled) installation
     */
    public Environment findEnvironmentByNameAndServerName(String environmentName, String serverDisplayName,
            boolean checkIsEnabled) {
        // When several rows match, single returns the first instead of failing.
        return single(byNameAndServer(environmentName, serverDisplayName, checkIsEnabled));
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such installation
     */
    public Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverDisplayName) {
        return findEnvironmentByNameAndServerName(environmentName, serverDisplayName, false);
    }

    /**
     * @param fetchDeployments whether its configurations are loaded with their projects and applications
     * @return the installation, or null when there is none
     */
    public Environment loadEnvironmentByDisplayNameAndServerName(String environmentName, String serverDisplayName,
            boolean fetchDeployments) {
        // Unlike the two-argument form, a missing installation gives null here rather than an
        // exception.
        Environment environment = singleOrNull(byNameAndServer(environmentName, serverDisplayName, false));
        if (environment != null && fetchDeployments) {
            // Loads every collection of the entity inside this transaction, so callers can walk
            // them after it ends.
            initializeCollections(environment);
        }
        return environment;
    }

    public List<Environment> loadEnvironmentByDisplayName(String environmentName) {
        return entityManager.createQuery("select e from Environment e where e.name = :name order by e.server.displayname",
                Environment.class).setParameter("name", environmentName).getResultList();
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such installation
     */
    public Environment loadEnvironmentById(Number id) {
        // findById converts the number to the id type when that type is Integer, Long or String.
        return findById(id);
    }

    /**
     * @return the installations of that environment type; those without a type are of the default one
     */
    public List<Environment> loadEnvironmentsByEnvType(EnvType envType) {
        // Types are compared by name; for the default type, installations with a null type name
        // match as well as those named after it.
        boolean isDefault = EnvType.DEFAULT.getName().equals(envType.getName());
        return entityManager.createQuery("select e from Environment e where e.envTypeName = :type"
                + (isDefault ? " or e.envTypeName is null" : "") + " order by e.server.displayname, e.name", Environment.class)
                .setParameter("type", envType.getName()).getResultList();
    }

    public List<Environment> loadEnvironmentsByServerDisplayName(String serverDisplayName) {
        return entityManager.createQuery("select e from Environment e where e.server.displayname = :server order by e.name",
                Environment.class).setParameter("server", serverDisplayName).getResultList();
    }

    public List<String> loadEnvironmentsNamesByServerDisplayName(String serverDisplayName) {
        return entityManager.createQuery("select e.name from Environment e where e.server.displayname = :server"
                + " order by e.name", String.class).setParameter("server", serverDisplayName).getResultList();
    }

    public boolean validateByNameAndServerName(String environmentName, String serverDisplayName, boolean checkIsEnabled) {
        // Fetches at most one row and only tests whether any came back.
        return !byNameAndServer(environmentName, serverDisplayName, checkIsEnabled).setMaxResults(1).getResultList().isEmpty();
    }

    private TypedQuery<Environment> byNameAndServer(String environmentName, String serverDisplayName, boolean checkIsEnabled) {
        // With checkIsEnabled the query ends in "e.server.displayname = :server and
        // e.environmentEnabled = true and e.server.serverEnabled = true".
        return entityManager.createQuery(BY_NAME_AND_SERVER + (checkIsEnabled ? " and" + ENABLED : ""), Environment.class)
                .setParameter("name", environmentName).setParameter("server", serverDisplayName);
    }
}
