package com.jalvilia.rapiddeploy.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.jalvilia.rapiddeploy.repository.jpa.JpaConfiguration;

/**
 * Starts, once for all repository tests, the persistence configuration and the repositories on a
 * temporary home folder whose settings name an in-memory H2 database, so Hibernate builds the whole schema.
 */
public abstract class JpaTestBase {

    /**
     * One context is shared by all repository test classes in the JVM, so the database keeps data
     * between tests. Tests use unique names and count relative to a starting value.
     */
    private static AnnotationConfigApplicationContext context;

    /**
     * Synchronized, so parallel test classes start only one context.
     */
    protected static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            try {
                // Home and settings must exist before refresh, because the configuration reads
                // them from MV_HOME at startup.
                Path home = Files.createTempDirectory("rd-home");
                Files.writeString(home.resolve("rapiddeploy.properties"),
                        "rapiddeploy.db.url=jdbc:h2:mem:rd-test;DB_CLOSE_DELAY=-1\n");
                System.setProperty("MV_HOME", home.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            context = new AnnotationConfigApplicationContext();
            context.register(JpaConfiguration.class);
            context.scan("com.jalvilia.rapiddeploy.repository");
            context.refresh();
            // No test closes the context, so it is closed when the JVM exits.
            context.registerShutdownHook();
        }
        return context;
    }

    protected static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }
}
