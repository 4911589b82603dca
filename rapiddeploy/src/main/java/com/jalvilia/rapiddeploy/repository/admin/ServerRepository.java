package com.jalvilia.rapiddeploy.repository.admin;

import java.util.ArrayList;
import java.util.List;

import jakarta.inject.Named;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.transaction.annotation.Transactional;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.repository.JpaBase;

/**
 * The target servers, known by their display names.
 */
@Named("serverRepository")
@Transactional(noRollbackFor = EmptyResultDataAccessException.class)
public class ServerRepository extends JpaBase<Server> {

    public ServerRepository() {
        super(Server.class);
    }

    /**
     * @return the number of host names of the enabled servers (each host name is a node of the licence)
     */
    public int countAllActiveNodes() {
        // Each enabled server adds the number of host names its stored hostname yields, so one
        // server can count as several nodes.
        int nodes = 0;
        for (String hostname : entityManager
                .createQuery("select s.hostname from Server s where s.serverEnabled = true", String.class).getResultList()) {
            // This Server is built only to reuse getHostnames() on the selected value. It is never
            // persisted here.
            Server server = new Server();
            server.setHostname(hostname);
            nodes += server.getHostnames().size();
        }
        return nodes;
    }

    /**
     * Deletes a server with its installations and environment properties.
     *
     * @throws EmptyResultDataAccessException when there is no such server
     */
    public void deleteServer(String displayname) {
        delete(findByName(displayname));
    }

    public List<Server> findAll(boolean checkIsEnabled) {
        // Ordered by display name. With checkIsEnabled, disabled servers are left out.
        return entityManager.createQuery("select s from Server s" + (checkIsEnabled ? " where s.serverEnabled = true" : "")
                + " order by s.displayname", Server.class).getResultList();
    }

    public List<Server> findAllServers() {
        return findAll(false);
    }

    /**
     * @return every server with its installations and their configurations (loaded eagerly), for the trees
     */
    public List<Server> findAllServers4HierarchyView() {
        return findAll(false);
    }

    /**
     * @return every server with its installations, for the infrastructure view
     */
    public List<Server> findServers4Infrastructureview() {
        return findAll(false);
    }

    public List<String> findAllServerDisplayNames() {
        return findAllServerDisplayNames(false);
    }

    public List<String> findAllServerDisplayNames(boolean checkIsEnabled) {
        return entityManager.createQuery("select s.displayname from Server s"
                + (checkIsEnabled ? " where s.serverEnabled = true" : "") + " order by s.displayname", String.class)
                .getResultList();
    }

    /**
     * @throws EmptyResultDataAccessException when there is no such server
     */
    public Server findByName(String displayname) {
        return findByName(displayname, false);
    }

    /**
     * @param checkIsEnabled whether a disabled server counts as not found
     * @throws EmptyResultDataAccessException when there is no such (enabled) server
     */
    public Server findByName(String displayname, boolean checkIsEnabled) {
        // A null display name is treated as not found, because EntityManager.find rejects a null
        // primary key with IllegalArgumentException.
        Server server = displayname != null ? entityManager.find(Server.class, displayname) : null;
        // With checkIsEnabled, a disabled server raises the same exception as a missing one. Only
        // the message tells them apart.
        if (server == null || (checkIsEnabled && !server.isEnabled())) {
            throw new EmptyResultDataAccessException("Server [" + displayname + "] not found"
                    + (checkIsEnabled ? " or not enabled." : "."), 1);
        }
        return server;
    }

    public List<Server> findByNames(boolean checkIsEnabled, List<String> displaynames) {
        // Null or empty input returns a new empty list without querying, so no empty IN list is
        // ever sent.
        if (displaynames == null || displaynames.isEmpty()) {
            return new ArrayList<>();
        }
        return entityManager.createQuery("select s from Server s where s.displayname in :names"
                + (checkIsEnabled ? " and s.serverEnabled = true" : "") + " order by s.displayname", Server.class)
                .setParameter("names", displaynames).getResultList();
    }

    /**
     * @return the server with its installations, or null
     */
    public Server loadServerObjectTreeByDisplayName(String displayname) {
        return findById(displayname, true);
    }

    /**
     * Counts instead of loading, so no server is fetched. A null display name never equals
     * anything in JPQL and gives false.
     */
    public boolean validatebyName(String displayname, boolean checkIsEnabled) {
        return entityManager.createQuery("select count(s) from Server s where s.displayname = :name"
                + (checkIsEnabled ? " and s.serverEnabled = true" : ""), Long.class)
                .setParameter("name", displayname).getSingleResult() > 0;
    }
}
