/*
 * Checks that a plugin archive under the plugins folder of a temporary home is unpacked into that
 * home. Its lib/ and ext-lib/ jars are copied beside plugins/ and other entries are left out.
 * Whether the plugin counts as installed follows the contents of the copied files.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RapidDeployPluginTest {

    @TempDir
    Path home;

    @Test
    void installCopiesThePluginJarAndItsExtLibJarsIntoTheHomeFolder() throws Exception {
        // The jars are expected at home/lib and home/ext-lib, so the archive must sit one folder
        // below home.
        File zip = home.resolve("plugins/local-transport.zip").toFile();
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] { "lib/local-transport.jar", "ext-lib/helper.jar", "readme.txt" }) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as bytes, so an installed file's content shows
                // which entry it came from.
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }

        RapidDeployPlugin plugin = new RapidDeployPlugin(zip);
        File jar = home.resolve("lib/local-transport.jar").toFile();
        File extJar = home.resolve("ext-lib/helper.jar").toFile();
        assertTrue(plugin.hasPluginJar(jar));
        assertTrue(plugin.hasExtLibJar(extJar));
        // Only the ext-lib entry counts here; readme.txt is neither a plugin jar nor an extension
        // jar.
        assertEquals(1, plugin.getExtLibJarFiles().size());
        // Nothing has been copied yet.
        assertFalse(plugin.isInstalled());

        plugin.install();
        assertTrue(plugin.isInstalled());
        assertArrayEquals("lib/local-transport.jar".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(jar.toPath()));
        assertFalse(home.resolve("readme.txt").toFile().exists());

        // The extension jar still exists but its bytes differ, so the installed check compares
        // contents and not just presence.
        Files.write(extJar.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        assertFalse(plugin.isInstalled());
    }
}
