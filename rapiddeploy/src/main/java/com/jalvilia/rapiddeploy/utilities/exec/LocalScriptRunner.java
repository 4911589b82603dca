package com.jalvilia.rapiddeploy.utilities.exec;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * Runs a command line or a script on this machine through the OS shell ({@code cmd /c} on
 * Windows, {@code sh} elsewhere) and gives back its output (standard error merged in).
 */
public class LocalScriptRunner {

    private final Log log;

    private LocalScriptRunner(Log log) {
        this.log = log;
    }

    /**
     * A runner that logs to the given log.
     */
    public static LocalScriptRunner getInstance(Log log) {
        return new LocalScriptRunner(log);
    }

    /**
     * Runs the command, logging it and each line of its output, and waits for its end.
     *
     * @param command the command line or the path of a script
     * @param failOnError when true, an exit code other than 0 throws an exception holding the output
     * @param environmentVariables variables added to this process's environment (may be null)
     * @param workingDirectory folder to run in (null: the current folder)
     * @return the output of the command
     */
    public String run(String command, boolean failOnError, Map<String, String> environmentVariables, String workingDirectory)
            throws IOException, InterruptedException {
        log.info("Running: " + command);
        return execute(command, failOnError, environmentVariables, workingDirectory, 0, true);
    }

    /**
     * As {@link #run(String, boolean, Map, String)}, but neither the command (it may hold a
     * password) nor its output is logged; {@code timeoutSeconds} above 0 stops a command that
     * runs longer (and throws), 0 waits for its end.
     */
    public String runNoLogging(String command, boolean failOnError, Map<String, String> environmentVariables, String workingDirectory,
            int timeoutSeconds) throws IOException, InterruptedException {
        return execute(command, failOnError, environmentVariables, workingDirectory, timeoutSeconds, false);
    }

    private String execute(String command, boolean failOnError, Map<String, String> environmentVariables, String workingDirectory,
            int timeoutSeconds, boolean logOutput) throws IOException, InterruptedException {
        List<String> commandLine = new ArrayList<String>();
        if (OsUtils.isWindows()) {
            commandLine.add("cmd");
            commandLine.add("/c");
        } else {
            commandLine.add("sh");
            // On Unix an existing file is handed to sh as a script, so it needs no execute
            // permission. Anything else runs as a command line through -c.
            if (!new File(command).isFile()) {
                commandLine.add("-c");
            }
        }
        commandLine.add(command);
        // Merging standard error lets one reader drain both streams, so a command writing much to
        // standard error cannot stall on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(commandLine).redirectErrorStream(true);
        if (environmentVariables != null) {
            for (Map.Entry<String, String> variable : environmentVariables.entrySet()) {
                // Null keys or values are skipped because the process environment rejects them.
                if (variable.getKey() != null && variable.getValue() != null) {
                    builder.environment().put(variable.getKey(), variable.getValue());
                }
            }
        }
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory));
        }
        Process process = builder.start();
        // Closing standard input makes a command that reads input see end-of-file instead of
        // waiting forever.
        process.getOutputStream().close();
        StringBuilder output = new StringBuilder();
        // Output is read on its own thread so a command writing more than the pipe holds keeps
        // running while we wait. Daemon, so a stuck reader never keeps the JVM alive.
        Thread reader = new Thread(() -> readOutput(process, output, logOutput), "LocalScriptRunner-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (timeoutSeconds > 0) {
                if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    // Waits at most one second for the reader, so the exception carries the output
                    // read so far.
                    reader.join(1000);
                    throw new IOException("Command did not end within " + timeoutSeconds + " seconds. Output:\n" + outputOf(output));
                }
            } else {
                process.waitFor();
            }
            // Waiting for the reader makes the returned output complete, up to end of stream.
            reader.join();
        } catch (InterruptedException e) {
            // An interrupted wait kills the command rather than leaving it running, then rethrows.
            process.destroyForcibly();
            throw e;
        }
        int exitCode = process.exitValue();
        if (logOutput) {
            log.info("Exit code: " + exitCode);
        }
        if (failOnError && exitCode != 0) {
            throw new IOException("Command ended with exit code " + exitCode + ". Output:\n" + outputOf(output));
        }
        return outputOf(output);
    }

    private void readOutput(Process process, StringBuilder output, boolean logOutput) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Synchronized because outputOf can read the buffer while this thread still
                // appends, on the timeout path.
                synchronized (output) {
                    output.append(line).append(System.lineSeparator());
                }
                if (logOutput) {
                    log.info(line);
                }
            }
        } catch (IOException e) {
            // Reading ends with an IOException when the process is destroyed. The output gathered
            // so far is kept.
            log.debug("Stopped reading command output: " + e.getMessage());
        }
    }

    private static String outputOf(StringBuilder output) {
        synchronized (output) {
            return output.toString();
        }
    }
}
