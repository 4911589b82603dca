package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The server's configuration started once for the tests, on a temporary home folder with an in-memory database.
 */
public final class ServerContext {

    private static AnnotationConfigApplicationContext context;

    private ServerContext() {
    }

    public static synchronized AnnotationConfigApplicationContext get() {
        if (context == null) {
            try {
                File home = Files.createTempDirectory("rd-home").toFile();
                Files.writeString(new File(home, PropertyCache.PROPERTIES_FILE).toPath(),
                        "rapiddeploy.db.url=jdbc:h2:mem:rd;DB_CLOSE_DELAY=-1\n"
                                + "timer.archiveManagerTimerTask.period.minutes=0\n"
                                + "timer.blueprintsImporterTask.period.minutes=0\n"
                                + "timer.ldapSynchronizationTimerTask.period.minutes=0\n"
                                + "timer.telemetryTimerTask.period.minutes=0\n");
                System.setProperty(PropertyCache.MV_HOME, home.getAbsolutePath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            context = new AnnotationConfigApplicationContext(RapidDeployServer.class);
        }
        return context;
    }

    /** Signs in through the authenticationManager as the web layer does. */
    public static void signIn(String username, String password) {
        SecurityContextHolder.getContext().setAuthentication(get().getBean("authenticationManager", AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken(username, password)));
    }

    public static void signInAsSuperUser() {
        signIn(get().getBean(GlobalConfig.class).getSuperUserName(), PropertyCache.getProperty("rapiddeploy.superuser.password"));
    }
}
