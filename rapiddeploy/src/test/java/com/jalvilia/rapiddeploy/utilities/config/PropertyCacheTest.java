/*
 * Checks that settings in the home folder named by the MV_HOME system property override built-in
 * defaults. Switching to another home folder reads that folder's settings afresh instead of
 * keeping earlier ones.
 */
package com.jalvilia.rapiddeploy.utilities.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyCacheTest {

    /**
     * Captured before a test changes MV_HOME, so the original setting can be restored for later
     * tests.
     */
    private final String previousHome = System.getProperty("MV_HOME");

    @AfterEach
    void restoreHome() {
        if (previousHome == null) {
            System.clearProperty("MV_HOME");
        } else {
            System.setProperty("MV_HOME", previousHome);
        }
    }

    @Test
    void homeSettingsOverrideTheDefaults(@TempDir Path home) throws Exception {
        Files.writeString(home.resolve("rapiddeploy.properties"), "rapiddeploy.superuser.name=boss\nproxy.port=3128\n");
        System.setProperty("MV_HOME", home.toString());

        GlobalConfig config = new GlobalConfig();
        assertEquals("boss", config.getSuperUserName());
        assertEquals(3128, config.getProxyPort());
        // a default value, with ${MV_HOME} resolved to the home folder
        assertEquals(new File(home.toFile(), "snapshots"), new File(config.getSnapshotDirectory()));
        assertEquals(5, config.getMaxSimultaneousDeployments());
    }

    @Test
    void anotherHomeIsReadAfresh(@TempDir Path home) {
        System.setProperty("MV_HOME", home.toString());
        // This home has no settings file, so the default super user name comes back rather than
        // boss from another home.
        assertEquals("mvadmin", new GlobalConfig().getSuperUserName());
        // PropertyCache reflects the same fresh settings, so the purge period here is the default
        // value of 90.
        assertEquals(90, PropertyUtils.getInt("snapshot.purge.period", PropertyCache.getProperties()));
    }
}
