/*
 * Runs a small shell script through LocalScriptRunner and checks that both the given environment
 * variable and the given working folder reach it.
 */
package com.jalvilia.rapiddeploy.utilities.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalScriptRunnerTest {

    private final LocalScriptRunner runner = LocalScriptRunner.getInstance(LogFactory.getLog(LocalScriptRunnerTest.class));

    @Test
    void runsScriptWithEnvironmentInFolder(@TempDir Path dir) throws Exception {
        // The script is written for a POSIX shell, so on Windows the test is skipped rather than
        // failed.
        assumeFalse(OsUtils.isWindows());
        File script = dir.resolve("hello.sh").toFile();
        Files.writeString(script.toPath(), "echo \"$GREETING from $(basename \"$(pwd)\")\"\n");
        // The script prints GREETING and the last part of its working directory; with GREETING=hi
        // and the temporary folder as working directory, the output must be "hi from" plus that
        // folder's name.
        String output = runner.run(script.getAbsolutePath(), true, Map.of("GREETING", "hi"), dir.toString());
        assertEquals("hi from " + dir.getFileName(), output.trim());
    }
}
