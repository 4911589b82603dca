/*
 * Checks that the task registry reads the descriptor inside a task jar and answers lookups by
 * class name and category. The jar is written with the descriptor under the marker entry and added
 * to the class loader. Only then is the registry reloaded, so the rebuilt registry can find the
 * jar.
 */
package com.jalvilia.rapiddeploy.domain.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TasksTest {

    /**
     * Two task elements share a class name but differ in category, and the second has no default
     * name or parameters. This lets the first-category lookup and the per-category jar lookup be
     * told apart.
     */
    private static final String DESCRIPTOR = "<tasks>"
            + "<task classname=\"com.example.CopyTask\" category=\"File\" defaultName=\"Copy\" propertiesEnabled=\"true\">"
            + "<parameters><parameter name=\"source\" type=\"java.lang.String\" optional=\"false\" defaultValue=\"a.txt\"/>"
            + "</parameters></task>"
            + "<task classname=\"com.example.CopyTask\" category=\"Legacy\"/>"
            + "</tasks>";

    @Test
    void registryFindsTheTasksOfATaskJar(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("copy-tasks.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Storing the descriptor under the marker entry name is what identifies this jar as a
            // task jar.
            out.putNextEntry(new ZipEntry(RapidDeployFileServices.TASK_MARKER));
            out.write(DESCRIPTOR.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // added as PluginServiceHelper adds the jars of lib/: not on the class path
        ClasspathUtils.addFile(jar, Tasks.class.getClassLoader());
        Tasks registry = Tasks.reloadTaskRegistry();

        Task copy = registry.getTask().stream().filter(t -> t.getClassname().equals("com.example.CopyTask"))
                .findFirst().get();
        assertEquals("Copy", copy.getDefaultName());
        assertEquals("a.txt", copy.getParameters().getParameter().get(0).getDefaultValue());
        // The first declared category, File, is returned even though Legacy also names this class.
        assertEquals("File", Tasks.getFirstTaskCategory("com.example.CopyTask"));
        // The location is the absolute path of the jar that declared this class and category pair.
        assertEquals(jar.getAbsolutePath(), Tasks.getTaskJarLocation("com.example.CopyTask", "Legacy"));
        // No task pairs this class with category Other.
        assertNull(Tasks.getTaskJarLocation("com.example.CopyTask", "Other"));
    }
}
