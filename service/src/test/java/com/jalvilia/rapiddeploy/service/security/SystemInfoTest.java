/*
 * Checks the system side of the security service: settings, system information, the release check,
 * telemetry, a failing restore job, licence calls and the system log. A @BeforeAll adds two
 * contexts to the HTTP server that ServerContext shares. The releases context answers 404 while
 * the static releasesPage is null and that text otherwise, so a test switches what the release
 * check finds by setting the field; the telemetry context records the method and body of each
 * request in PUSHED, which tests poll to see whether a push happened. MANIFEST gives the version
 * and build time the service reads.
 */
package com.jalvilia.rapiddeploy.service.security;

import static com.jalvilia.rapiddeploy.service.security.SecurityFixtures.bean;
import static org.junit.jupiter.api.Assertions.*;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.service.ServerContext;
import com.jalvilia.rapiddeploy.service.jobplan.PlanRuns;
import com.jalvilia.rapiddeploy.service.timer.TelemetryTimerTask;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The system jobs of the security service: settings, system information, release checks, telemetry and licence. */
class SystemInfoTest {

    /**
     * Build-Time is the date the release check falls back to when the releases page is missing, as
     * the second half of the release test shows.
     */
    private static final Map<String, String> MANIFEST = Map.of("Implementation-Version", "9.0", "Build-Time", "2030-01-15");
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private static volatile String releasesPage;
    /**
     * The telemetry handler adds on the server thread; tests take with a timed poll, which gives
     * null when nothing arrives in time.
     */
    private static final BlockingQueue<String> PUSHED = new LinkedBlockingQueue<>();

    private final SecurityService security = bean(SecurityService.class);

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        // A length of -1 tells HttpExchange that there is no response body, which is how an empty
        // answer is sent.
        exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    @BeforeAll
    static void serveTheReleasesAndTelemetrySites() throws IOException {
        ServerContext.httpServer().createContext("/releases", exchange -> answer(exchange, releasesPage == null ? 404 : 200,
                releasesPage == null ? "" : releasesPage));
        ServerContext.httpServer().createContext("/telemetry/", exchange -> {
            PUSHED.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            answer(exchange, 200, "");
        });
    }

    @BeforeEach
    void signIn() {
        ServerContext.signInAsSuperUser();
    }

    static String value(List<EnvironmentProperty> properties, String key) {
        // Answers the value of the first property with that key, or null when there is none.
        return properties.stream().filter(p -> p.getKey().equals(key)).map(EnvironmentProperty::getValue).findFirst().orElse(null);
    }

    @Test
    void showsTheSettingsWithoutPasswordsAndTheSystemInformation() {
        List<EnvironmentProperty> settings = security.getRapidDeployProperties();
        assertEquals("mvadmin", value(settings, "rapiddeploy.superuser.name"));
        // Every setting whose key contains password is left out of the list.
        assertTrue(settings.stream().noneMatch(p -> p.getKey().contains("password")));

        List<EnvironmentProperty> info = security.getSystemInfo(MANIFEST, "Test");
        assertEquals("9.0", value(info, "RapidDeploy Version"));
        assertEquals(OsUtils.getMvHome(), value(info, "RapidDeploy Home"));
        // The stage passed in is shown back as the stage entry.
        assertEquals("Test", value(info, "RapidDeploy Stage"));
        assertEquals(System.getProperty("java.version"), value(info, "Java Version"));
        assertNotNull(value(info, "Telemetry Agreement"));
    }

    @Test
    void findsTheLatestReleaseDateOnTheReleasesPageAndTellsOfANewerRelease() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The page lists two releases; the service picks the later of the two dates, the one of
        // 9.1.
        releasesPage = "<li>RapidDeploy 9.1 released on 2031-02-03</li><li>9.0 on 2030-01-15</li>";
        Date release = security.findReleaseDate(MANIFEST);
        assertEquals(format.parse("2031-02-03"), release);
        // That date is later than the manifest's build time, so a new release is reported and the
        // version entry carries the download URL.
        assertTrue(security.hasNewReleaseAvailable(MANIFEST, release));
        List<EnvironmentProperty> info = security.getSystemInfo(MANIFEST, null, release);
        assertTrue(value(info, "RapidDeploy Version").contains("New Version Available")
                && value(info, "RapidDeploy Version").contains(bean(GlobalConfig.class).getReleaseDownloadURL()), value(info, "RapidDeploy Version"));
        assertEquals("2031-02-03", value(info, "Latest Available Release Date"));

        // With the page answering 404, the release date falls back to the build time, which is not
        // newer than itself.
        releasesPage = null;
        Date buildDate = security.findReleaseDate(MANIFEST);
        assertEquals(format.parse("2030-01-15"), buildDate);
        assertFalse(security.hasNewReleaseAvailable(MANIFEST, buildDate));
    }

    @Test
    void pushesTelemetryOnceAcceptedAndOnEachTimerRunUntilRejected() throws Exception {
        // Telemetry is pending until it is either accepted or rejected.
        assertTrue(security.isTelemetryPending(MANIFEST));
        security.acceptTelemetry();
        // The push may happen on another thread, so the test waits up to 30 s; its body after "PUT
        // " is JSON.
        String pushed = PUSHED.poll(30, TimeUnit.SECONDS);
        assertNotNull(pushed);
        assertTrue(pushed.startsWith("PUT "), pushed);
        JSONObject data = new JSONObject(pushed.substring(4));
        assertEquals(System.getProperty("java.version"), data.getJSONObject("System Information").getString("Java Version"));
        assertTrue(data.getJSONObject("Usage Statistics").getJSONObject("Overall Stats").has("Jobs"));
        assertTrue(security.isTelemetryAccepted());
        assertFalse(security.isTelemetryPending(MANIFEST));

        // Running the timer task by hand pushes again while telemetry stays accepted.
        bean(TelemetryTimerTask.class).run();
        assertNotNull(PUSHED.poll(30, TimeUnit.SECONDS));

        security.rejectTelemetry(MANIFEST);
        // The rejection can take effect later, so this polls up to 100 × 50 ms = 5 s for the
        // accepted flag to drop.
        for (int i = 0; i < 100 && security.isTelemetryAccepted(); i++) {
            Thread.sleep(50);
        }
        assertTrue(security.isTelemetryRejected(MANIFEST));
        assertFalse(security.isTelemetryPending(MANIFEST));
        bean(TelemetryTimerTask.class).run();
        // Once rejected, the timer task pushes nothing within one second.
        assertNull(PUSHED.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void aRestoreFromABrokenBackupFailsTheSystemJobAndLogsWhy(@TempDir File backup) throws Exception {
        // The root element is never closed, so the backup file cannot be read.
        Files.writeString(new File(backup, "rd-backup.xml").toPath(), "<rapidDeployBackup><users>");
        // Starting the restore still answers no error; the broken file shows only in the job's
        // final status.
        Integer jobId = PlanRuns.jobId(PlanRuns.ok(security.doRestore(security.loadCurrentUser(), backup.getAbsolutePath())));
        assertEquals(JobStatus.FAILED, PlanRuns.finished(jobId));
        String logfile = PlanRuns.jobs().loadRequest(jobId).getLogfile();
        // The job's log file lies under logs in the home directory, named from
        // RapidDeploy_RESTORE_RD on.
        assertTrue(logfile.startsWith(new File(OsUtils.getMvHome(), "logs/RapidDeploy_RESTORE_RD").getPath()), logfile);
        assertTrue(PlanRuns.log(jobId).contains("System Command Error"), PlanRuns.log(jobId));
    }

    @Test
    void theLicenceStandInRefusesEveryLicenceJob() throws Exception {
        // Each licence call throws LicenseException, both info lists are empty and the community
        // check answers false.
        assertThrows(LicenseException.class, () -> security.submitLicense("serial", "token", "signature"));
        assertThrows(LicenseException.class, () -> security.destroyLicense());
        assertThrows(LicenseException.class, () -> security.checkLicense());
        assertTrue(security.getLicenseInfo(Locale.ROOT).isEmpty());
        assertTrue(security.getLicenseContactInfo(Locale.ROOT).isEmpty());
        assertFalse(security.isCommunityLicense());
    }

    @Test
    void givesTheSystemLogFile() throws Exception {
        File logFile = security.getSystemLogFile();
        // The system log is logs/rapiddeploy.log under the home directory and already holds the
        // line written when the super user was created.
        assertEquals(new File(OsUtils.getMvHome(), "logs/rapiddeploy.log"), logFile);
        assertTrue(Files.readString(logFile.toPath()).contains("Creating the super user [mvadmin]"));
    }
}
