/*
 * Runs plugin installation jobs end to end against the shared server context. A static HTTP
 * context serves files from a temporary directory laid out as a Maven repository; publish writes
 * plugin zips into it, registry describes one version with copy, unzip and scripts turned on, and
 * request submits the job as the super user and returns its id. The tests then inspect what landed
 * under MV_HOME: the installed zip and jar, the logs written by the install script and a fake JMX
 * client, the backup left by an upgrade, and the job outcome for a missing version or an
 * unauthorised user.
 */
package com.jalvilia.rapiddeploy.service.control;

import static com.jalvilia.rapiddeploy.domain.job.JobStatus.COMPLETED;
import static com.jalvilia.rapiddeploy.domain.job.JobStatus.FAILED;
import static com.jalvilia.rapiddeploy.service.jobplan.PlanRuns.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.UnauthorizedUserException;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.security.SecurityFixtures;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Plugin jobs: a plugin zip downloaded from the update site (a Maven repository served on 127.0.0.1), or a file uploaded. */
class PluginControlCommandTest {

    /**
     * Root of the served repository, created once for the whole class and shared by every test.
     */
    private static File repository;

    @BeforeAll
    static void serveTheUpdateSite() throws IOException {
        repository = Files.createTempDirectory("rd-maven").toFile();
        // A request for /maven/<path> reads <path> under the repository; for example
        // /maven/com/rdtest/pctest-plugin/1.0/pctest-plugin-1.0.zip maps to the file published for
        // version 1.0.
        ServerContext.httpServer().createContext("/maven/", exchange -> {
            File file = new File(repository, exchange.getRequestURI().getPath().substring("/maven/".length()));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // With the JDK HTTP server a length of -1 means no body, so a missing file answers 404
            // with nothing to read, and an empty file would answer 200 the same way.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterAll
    static void removeTheDownloads() {
        // Downloads are left in the temporary directory under the artifact file name; only the two
        // versions actually published are cleaned up.
        List.of("1.0", "1.1").forEach(version -> new File(OsUtils.getTmpDir(), "pctest-plugin-" + version + ".zip").delete());
    }

    /** A zip of the entries, given as name and content (text or bytes) pairs. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The archive is only complete once the stream is closed, which is why the bytes are taken
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries alternate name and content, so an odd count fails on entries[i + 1]; byte
            // arrays are written as they are, anything else as its toString in the platform
            // charset.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof byte[] content ? content : entries[i + 1].toString().getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /** The plugin zip of that version, published on the update site: its jar and an install script of the version. */
    static byte[] publish(String version, Object... moreEntries) throws IOException {
        // The jar is itself a tiny zip holding the version, so each version has different bytes;
        // the install script appends the version to pctest-scripts.log, which the tests read to
        // see which scripts ran.
        List<Object> entries = new ArrayList<>(List.of("lib/pctest-plugin.jar", zip("pctest.txt", version),
                "plugins/pctest-plugin/" + version + "/install.sh", "echo " + version + " >> \"$MV_HOME/pctest-scripts.log\"\n"));
        entries.addAll(List.of(moreEntries));
        byte[] zip = zip(entries.toArray());
        // Maven layout: group path, artifact, version, then artifact-version.zip, matching the
        // coordinates com.rdtest:pctest-plugin:zip used by registry.
        File file = new File(repository, "com/rdtest/pctest-plugin/" + version + "/pctest-plugin-" + version + ".zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), zip);
        return zip;
    }

    static PluginRegistry registry(String version) {
        PluginRegistry registry = new PluginRegistry("pctest-plugin", "com.rdtest:pctest-plugin:zip", PluginControlCommand.RAPIDDEPLOY_UPDATE_SITE, version);
        registry.setCopy(true);
        registry.setUnzip(true);
        registry.setScripts(true);
        return registry;
    }

    static Integer request(PluginRegistry registry, OperationType type) throws Exception {
        // Signs in as the super user first, so the loaded user and the authority check both belong
        // to the super user; the result goes through ok and jobId to yield the new job id.
        ServerContext.signInAsSuperUser();
        UserDetail user = bean(SecurityService.class).loadCurrentUser();
        return jobId(ok(jobs().requestPluginInstallation(OsUtils.getHostname(), user, registry, type)));
    }

    static String read(String name) throws IOException {
        return Files.readString(new File(OsUtils.getMvHome(), name).toPath());
    }

    @Test
    void downloadsAPluginInstallsItRunsItsScriptsAndJmxCommandsThenUpgradesIt() throws Exception {
        File home = new File(OsUtils.getMvHome());
        File jmxClient = new File(home, "bin/run-jmx-client.sh");
        jmxClient.getParentFile().mkdirs();
        Files.writeString(jmxClient.toPath(), "echo \"$@\" >> \"$MV_HOME/pctest-jmx.log\"\n");
        assertTrue(jmxClient.setExecutable(true));
        // The script ships hostname elsewhere and port 1; the expected log line shows both
        // replaced by the local hostname and port 9999, with the username and password appended.
        publish("1.0", "plugins/pctest-plugin/1.0/reload.jmxsc", "reloadPlugins -hostname elsewhere -port 1\n");
        PluginRegistry registry = registry("1.0");
        registry.setJmx(true);

        // the JMX client gets the password of the requesting user as one argument, and the log does not show it
        ServerContext.signInAsSuperUser();
        // The password contains a space, a semicolon and $HOME; finding it verbatim in the JMX log
        // shows no shell split or expanded it.
        UserDetail user = new UserDetail("mvadmin", "pass word;$HOME", true, null, null, null, null, null, null, null);
        Integer jobId = jobId(ok(jobs().requestPluginInstallation(OsUtils.getHostname(), user, registry, OperationType.download)));
        assertEquals(COMPLETED, finished(jobId));
        File installed = new File(home, "plugins/pctest-plugin.zip");
        assertTrue(installed.isFile());
        assertTrue(new File(home, "lib/pctest-plugin.jar").isFile());
        assertEquals("1.0\n", read("pctest-scripts.log"));
        assertEquals("reloadPlugins -hostname " + OsUtils.getHostname() + " -port 9999 -username mvadmin -password pass word;$HOME\n", read("pctest-jmx.log"));
        // Neither the job log nor the system log may contain any part of that password.
        assertFalse((log(jobId) + Files.readString(bean(SecurityService.class).getSystemLogFile().toPath())).contains("word;$HOME"));
        assertTrue(jobs().displayJobDetails(jobId).stream().anyMatch(m -> m.getDetail().equals("pctest-plugin")));

        // The upgrade publishes 1.1 and marks the registry as newer; the installed zip must then
        // equal the 1.1 bytes exactly.
        byte[] upgrade = publish("1.1");
        registry = registry("1.1");
        registry.setNewer(true);
        assertEquals(COMPLETED, finished(request(registry, OperationType.download)));
        assertArrayEquals(upgrade, Files.readAllBytes(installed.toPath()));
        // Exactly one backup named pctest-plugin.zip.<suffix>.bak must exist, the replaced 1.0
        // archive.
        assertEquals(1, home.toPath().resolve("plugins").toFile().list((dir, name) -> name.matches("pctest-plugin\\.zip\\..*\\.bak")).length);
        // The log now holds both versions in order, so the upgrade ran the 1.1 install script
        // after the earlier 1.0 one.
        assertEquals("1.0\n1.1\n", read("pctest-scripts.log"));
    }

    @Test
    void uploadsALibraryJarIntoTheLibFolder(@TempDir File uploads) throws Exception {
        File jar = new File(uploads, "pctest-lib-2.0.jar");
        Files.write(jar.toPath(), zip("pctest-lib.txt", "2.0"));
        // An upload has no Maven coordinates; the source is a file URI and the file name is the
        // absolute path, with only copy turned on.
        PluginRegistry registry = new PluginRegistry("pctest-lib", null, jar.toURI().toString(), "2.0");
        registry.setFileName(jar.getAbsolutePath());
        registry.setCopy(true);

        assertEquals(COMPLETED, finished(request(registry, OperationType.upload)));
        // The copy in lib drops the version from the name: pctest-lib-2.0.jar becomes
        // pctest-lib.jar.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(new File(OsUtils.getMvHome(), "lib/pctest-lib.jar").toPath()));

        // the control job turned off the additivity of com.jalvilia: its lines still reach the system log
        LogFactory.getLog(PluginControlCommandTest.class).info("After the upload job.");
        assertTrue(Files.readString(bean(SecurityService.class).getSystemLogFile().toPath()).contains("After the upload job."));
    }

    @Test
    void aVersionMissingOnTheUpdateSiteFailsTheJobAndOnlyAUserWithTheRightRequestsOne() throws Exception {
        // Version 9.9 is never published, so the served repository answers 404 and the job fails.
        Integer jobId = request(registry("9.9"), OperationType.download);
        assertEquals(FAILED, finished(jobId));
        assertTrue(log(jobId).contains("Could not perform all download operations. Error: HTTP 404"), log(jobId));
        List<Message> msgs = new ArrayList<>();
        // Both checks add their reason to msgs, so after two calls it holds exactly two messages
        // in call order.
        assertFalse(jobs().isJobReRunnable(msgs, jobs().loadRequest(jobId)));
        assertFalse(jobs().isJobRollbackable(msgs, jobs().loadRequest(jobId), true));
        assertEquals(List.of("The previous job is not a deployment job.", "Only successful deployments can be rolled back."),
                msgs.stream().map(Message::getDetail).toList());

        UserDetail user = SecurityFixtures.createUser("pcNobody");
        ServerContext.signIn("pcNobody", "secret");
        // The finally block restores the super user so later tests do not run as pcNobody.
        try {
            assertThrows(UnauthorizedUserException.class,
                    () -> jobs().requestPluginInstallation("localhost", user, registry("1.0"), OperationType.download));
        } finally {
            ServerContext.signInAsSuperUser();
        }
    }
}
