/*
 * Checks the server and environment repositories against the database that JpaTestBase keeps for
 * all tests. The active-node count is read first and compared as a difference, because rows from
 * other tests stay in that database. Environment lookups by display name and server name are
 * checked for the found, missing and disabled-server cases.
 */
package com.jalvilia.rapiddeploy.repository.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.dao.EmptyResultDataAccessException;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.repository.JpaTestBase;

class ServerRepositoryTest extends JpaTestBase {

    @Test
    void activeNodesAreTheHostNamesOfTheEnabledServers() {
        ServerRepository servers = bean(ServerRepository.class);
        int before = servers.countAllActiveNodes();
        // Counted as three nodes, so the host string is split at both the comma and the semicolon.
        servers.insert(server("nodes-cluster", "h1, h2;h3", true));
        // A disabled server adds nothing to the count.
        servers.insert(server("nodes-off", "h4", false));

        assertEquals(before + 3, servers.countAllActiveNodes());
    }

    @Test
    void installationsOfAServerAreFoundByNameOrNullWhenAsked() {
        ServerRepository servers = bean(ServerRepository.class);
        EnvironmentRepository environments = bean(EnvironmentRepository.class);
        Server server = server("inst-srv", "inst-host", false);
        servers.insert(server);
        Environment environment = new Environment("inst-env", server);
        environment.setEnvironmentEnabled(true);
        environments.insert(environment);

        assertEquals(environment.getId(), environments.loadEnvironmentByDisplayNameAndServerName("inst-env", "inst-srv").getId());
        // With the third argument true, a missing environment yields null; the two-argument form
        // throws EmptyResultDataAccessException instead.
        assertNull(environments.loadEnvironmentByDisplayNameAndServerName("none", "inst-srv", true));
        assertThrows(EmptyResultDataAccessException.class,
                () -> environments.loadEnvironmentByDisplayNameAndServerName("none", "inst-srv"));
        // an installation of a disabled server is not enabled
        assertEquals(false, environments.validateByNameAndServerName("inst-env", "inst-srv", true));
        // Loading the server's object tree brings its one environment with it.
        assertEquals(1, servers.loadServerObjectTreeByDisplayName("inst-srv").getEnvironments().size());
    }

    /**
     * Builds an unsaved server; the hostname string may hold several names.
     */
    private static Server server(String name, String hostnames, boolean enabled) {
        Server server = new Server(name);
        server.setHostname(hostnames);
        server.setServerEnabled(enabled);
        return server;
    }
}
