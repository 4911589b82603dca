package com.jalvilia.rapiddeploy.service.environment;

import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.bean;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.LocalTargets;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;

import org.junit.jupiter.api.Test;

/** The hosts 127.0.0.3 and .4 stand for this machine (local transport); only this test's servers are on them. */
class RemoteDiscoveryServiceTest {

    static Server store(String name, String hostname) {
        Server server = LocalTargets.newServer(name);
        server.setHostname(hostname);
        bean(ServerRepository.class).insert(server);
        return server;
    }

    /** The installation "java" found on the host: the Java of the local transport, this machine's. */
    static boolean discovered(String server) {
        return bean(EnvironmentService.class).loadEnvironmentsByServerDisplayName(server).stream()
                .anyMatch(e -> e.getName().equals("java") && e.getVersion().equals(System.getProperty("java.version")));
    }

    @Test
    void testsTheConnectionAndDiscoversTheSystemAndJavaOfAServerOrOfAllServersOfAHost() throws Exception {
        RemoteDiscoveryService discovery = bean(RemoteDiscoveryService.class);
        store("RDS-one", "127.0.0.3");
        Server two = store("RDS-two", "127.0.0.4 127.0.0.3");
        discovery.testConnection("127.0.0.4", two);
        assertThrows(CommandInvocationException.class, () -> discovery.testConnection("192.0.2.1", two));
        discovery.discoverSinglePysicalServer("127.0.0.4", two);
        assertTrue(discovered("RDS-two") && !discovered("RDS-one"));
        discovery.discoverByPhysicalEnvironment("127.0.0.3");
        assertTrue(discovered("RDS-one"));
        assertTrue(bean(ServerRepository.class).findById("RDS-one").getVersion().startsWith(System.getProperty("os.name")));
    }
}
