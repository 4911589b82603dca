/*
 * Builds a one-entry jar and checks two things: that ClasspathUtils.addFile makes the jar's
 * resource visible through the loader that getClassLoader returns for a parent, and that
 * isAlreadyAdded reports the jar only after the add.
 */
package com.jalvilia.rapiddeploy.utilities.lang;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClasspathUtilsTest {

    @Test
    void addedJarIsReachableOnce(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("plugin.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("plugin-marker.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // A URL class loader with no URLs and a null parent sees nothing of the application class
        // path, so the marker resource can only come from the added jar.
        ClassLoader app = new URLClassLoader(new URL[0], null);
        assertFalse(ClasspathUtils.isAlreadyAdded(jar, app));
        assertNull(ClasspathUtils.getClassLoader(app).getResource("plugin-marker.txt"));

        ClasspathUtils.addFile(jar, app);
        assertTrue(ClasspathUtils.isAlreadyAdded(jar, app));
        assertNotNull(ClasspathUtils.getClassLoader(app).getResource("plugin-marker.txt"));
    }
}
