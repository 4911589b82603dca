package com.jalvilia.rapiddeploy.service;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.plugins.transport.local.LocalTransportHandler;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.jobplan.PlanRuns;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.util.List;

/**
 * Target servers reached through the local transport stand-in (host localhost), and their installations.
 */
public final class LocalTargets {

    private LocalTargets() {
    }

    /** A server as the server page fills it: host, build store, and the local transport's data. */
    public static Server newServer(String name) {
        ServerContext.get();
        Server server = new Server(name);
        server.setHostname("localhost");
        server.setProduct(OsType.getCurrentOsType().toString());
        server.setBuildStore(new File(PropertyCache.getHome(), "targets/" + name).getAbsolutePath());
        LocalTransportHandler transport = new LocalTransportHandler();
        transport.init(server);
        server.updateXmlfromPlugin(transport);
        server.clearServerHandlers();
        return server;
    }

    /** Stores an enabled server through the repository: createServer is refused by the licence stand-in. */
    public static Server store(String name) {
        Server server = newServer(name);
        server.setServerEnabled(true);
        ServerContext.get().getBean(ServerRepository.class).insert(server);
        return server;
    }

    /** Creates an installation of the server through the service, signed in as the super user. */
    public static Environment createInstallation(String serverName, String name) {
        ServerContext.signInAsSuperUser();
        Environment environment = new Environment(name,
                ServerContext.get().getBean(ServerService.class).loadServerByDisplayname(serverName, false, false));
        environment.setEnvType(EnvType.DEFAULT);
        EnvironmentService environmentService = ServerContext.get().getBean(EnvironmentService.class);
        List<Message> msgs = environmentService.createEnvironment(environment);
        assertFalse(Message.hasAnyError(msgs));
        return environmentService.loadEnvironmentByDisplayNameAndServerName(name, serverName);
    }

    /** Waits for the job to finish and gives it back. */
    public static JobRequest waitForEnd(Integer jobId) throws InterruptedException {
        PlanRuns.finished(jobId);
        return PlanRuns.jobs().loadRequest(jobId);
    }
}
