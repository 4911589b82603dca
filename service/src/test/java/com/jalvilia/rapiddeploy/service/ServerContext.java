package com.jalvilia.rapiddeploy.service;

import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The server's configuration started once for the tests, on a temporary home folder with an in-memory database.
 */
public final class ServerContext {

    /** The base of the test LDAP directory the settings point at (served by a test on {@link #ldapPort()}). */
    public static final String LDAP_BASE = "dc=rd,dc=test";

    private static AnnotationConfigApplicationContext context;
    private static int smtpPort;
    private static int ldapPort;
    private static int httpPort;
    private static HttpServer httpServer;

    private ServerContext() {
    }

    /**
     * One context per JVM, built lazily. Synchronized so that tests calling at the same time build
     * it only once.
     */
    public static synchronized AnnotationConfigApplicationContext get() {
        if (context == null) {
            try {
                File home = Files.createTempDirectory("rd-home").toFile();
                // The properties file and the home property must exist before the context is
                // created, because the context reads them at startup. DB_CLOSE_DELAY=-1 keeps the
                // H2 in-memory database alive while no connection is open.
                Files.writeString(new File(home, PropertyCache.PROPERTIES_FILE).toPath(),
                        "rapiddeploy.db.url=jdbc:h2:mem:rd;DB_CLOSE_DELAY=-1\n"
                                + "timer.archiveManagerTimerTask.period.minutes=0\n"
                                + "timer.blueprintsImporterTask.period.minutes=0\n"
                                + "timer.ldapSynchronizationTimerTask.period.minutes=0\n"
                                + "timer.telemetryTimerTask.period.minutes=0\n"
                                + mailAndLdapSettings() + httpSettings());
                // A JVM-wide system property that stays set for every later context.
                System.setProperty(PropertyCache.MV_HOME, home.getAbsolutePath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            context = new AnnotationConfigApplicationContext(RapidDeployServer.class);
        }
        return context;
    }

    /** Closes the context and starts it again on the same home folder and database, as a server restart. */
    public static synchronized void restart() {
        get().close();
        // The new context sees the same data because the home property is still set and the
        // in-memory database outlived the closed context.
        context = new AnnotationConfigApplicationContext(RapidDeployServer.class);
    }

    /** The free port the e-mail (and feedback e-mail) settings point at, for a test's SMTP server on 127.0.0.1. */
    public static int smtpPort() {
        get();
        // get() runs first because the ports are only chosen while the settings are written.
        return smtpPort;
    }

    /** The free port the LDAP settings point at, for a test's LDAP server on 127.0.0.1. */
    public static int ldapPort() {
        get();
        return ldapPort;
    }

    private static String mailAndLdapSettings() throws IOException {
        // Each call picks new ports, so this must run only once per home folder, which the null
        // check in get() ensures.
        smtpPort = freePort();
        ldapPort = freePort();
        return "email.smtp.host=127.0.0.1\nemail.smtp.port=" + smtpPort + "\n"
                + "feedback.email.smtp.host=127.0.0.1\nfeedback.email.smtp.port=" + smtpPort + "\n"
                + "ldap.provider.url=ldap://127.0.0.1:" + ldapPort + "\n"
                + "ldap.security.principal.pattern=uid=%s,ou=people," + LDAP_BASE + "\n"
                + "ldap.security.search.principal=cn=admin," + LDAP_BASE + "\nldap.security.search.credentials=admin\n"
                + "ldap.security.search.user.dn=ou=people," + LDAP_BASE + "\nldap.sync.users.search.dn=ou=people," + LDAP_BASE + "\n"
                + "ldap.security.search.member.dn=ou=groups," + LDAP_BASE + "\nldap.sync.groups.search.dn=ou=groups," + LDAP_BASE + "\n"
                + "authentication.add.user.groups=true\nauthentication.update.user.groups=true\nldap.sync.group.user.members.mode=true\n";
    }

    /**
     * The HTTP server on 127.0.0.1 that the update site (/maven), releases (/releases, /download) and telemetry
     * (/telemetry) settings point at, started on first use; tests add their contexts to it.
     */
    public static synchronized HttpServer httpServer() throws IOException {
        get();
        if (httpServer == null) {
            // Binds the port written into the settings. A backlog of 0 lets the system choose its
            // default.
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
            httpServer.start();
        }
        return httpServer;
    }

    private static String httpSettings() throws IOException {
        httpPort = freePort();
        String url = "http://127.0.0.1:" + httpPort;
        return "rapiddeploy.update.site=" + url + "/maven\nreleases.url=" + url + "/releases\nreleases.download.url=" + url + "/download\n"
                + "telemetry.enabled=true\ntelemetry.url=" + url + "/telemetry\n";
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free loopback port. The socket is closed on return so a
        // test server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Signs in through the authenticationManager as the web layer does. */
    public static void signIn(String username, String password) {
        SecurityContextHolder.getContext().setAuthentication(get().getBean("authenticationManager", AuthenticationManager.class)
                .authenticate(new UsernamePasswordAuthenticationToken(username, password)));
    }

    public static void signInAsSuperUser() {
        // The super user password comes from the property cache, not from the written settings.
        signIn(get().getBean(GlobalConfig.class).getSuperUserName(), PropertyCache.getProperty("rapiddeploy.superuser.password"));
    }
}
