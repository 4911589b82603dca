/*
 * Runs a plugin's post-install JMX commands by reading every line of its .jmxsc files and passing
 * each one to a JMX client script found under the MV_HOME directory. Each non-blank line is
 * rewritten so its username, password, hostname and port options carry the given user, a shell
 * reference to the password variable, the given host and the configured port. It is then run with
 * the real password supplied only through the environment. A masked copy of each command is logged
 * instead of the real one. Nothing happens unless the registry is flagged for JMX and the MV_HOME
 * system property is set.
 */
package com.jalvilia.rapiddeploy.service.control;

import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginJmxHelper {
	private static final Log log = LogFactory.getLog(PluginJmxHelper.class);
	private static final String JMX_CLIENT_SCRIPT = "run-jmx-client.";
	// the shell takes the password from this variable: the command line only names it
	private static final String JMX_PASSWORD_VARIABLE = "JMX_PASSWORD";
	/**
	 * Read once when the class loads, and written into the -port option of every command.
	 */
	public static final String JMX_PORT = PropertyCache
			.getProperty("rapiddeploy.jmx.port");

	public void performPostInstallJmxOperations(PluginRegistry registry,
			UserDetail user, String currentHostname) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("performPostInstallJmxOperations");
		}
		// Registries not flagged for JMX return at once, without reading any files.
		if (!registry.isJmx()) {
			return;
		}
		ArrayList<String> jmxCommands = new ArrayList<String>();
		File pluginDirectoryNoVersionFile = null;
		File[] jmxFiles = null;
		// Without the MV_HOME system property, the whole method does nothing and returns without
		// an error.
		if (System.getProperty("MV_HOME") != null) {
			pluginDirectoryNoVersionFile = new File(
					registry.getPluginsDirNoVersion());
			// A missing plugin directory fails the whole operation instead of being skipped.
			if (!pluginDirectoryNoVersionFile.exists()) {
				String err = "No plugin directory at: "
						+ pluginDirectoryNoVersionFile.getAbsolutePath()
						+ ". No post processing was possible.";
				log.warn(err);
				throw new Exception(err);
			}
			//
			// Load Jmx commands
			//////////////////////////

			if (log.isDebugEnabled()) {
				log.debug("Processing files under: "
						+ pluginDirectoryNoVersionFile.getAbsolutePath());
			}

			// A newer plugin uses only the .jmxsc files in the subdirectory named after its
			// version; otherwise files at any depth are used.
			if (registry.isNewer()) {
				// only for this version
				jmxFiles = FileServices.listFiles(
						pluginDirectoryNoVersionFile,
						registry.getVersion() + "/*.jmxsc", "");
			} else {
				// all files
				jmxFiles = FileServices.listFiles(
						pluginDirectoryNoVersionFile, "**/*.jmxsc", "");
			}
			Map<String, String> environmentVariables = null;
			environmentVariables = new HashMap<String, String>();
			environmentVariables.put("MV_HOME", System.getProperty("MV_HOME"));
			// The real password reaches the script only through this variable, because each
			// command names the variable rather than holding its value.
			environmentVariables.put(JMX_PASSWORD_VARIABLE, user.getPassword());

			// Lines from all files are gathered, in file order and in the platform default
			// charset, before any command runs.
			for (File jmxFile : jmxFiles) {
				log.info("Loading commands from file: "
						+ jmxFile.getAbsolutePath());
				List<String> commands = new ArrayList<String>();
				commands = FileUtils.readLines(jmxFile,
						Charset.defaultCharset());
				jmxCommands.addAll(commands);
			}

			// Execute the commands
			File[] jmxScripts = FileServices.listFiles(new File(
					System.getProperty("MV_HOME")), "**/" + JMX_CLIENT_SCRIPT
					+ OsUtils.getScriptExtension(), "");
			// With no client script found, the loaded commands are dropped and the method ends
			// normally.
			if (jmxScripts == null || jmxScripts.length == 0) {
				log.info("Cannot find jmx script matching: **/"
						+ JMX_CLIENT_SCRIPT + OsUtils.getScriptExtension());
				return;
			}
			// use the commands loaded to process against the jmxScripts entry
			for (String command : jmxCommands) {
				// Blank lines in the .jmxsc files are skipped.
				if (StringUtils.isNotBlank(command)) {
					command = OsUtils.replaceEnvironmentVariables(command);
					// The password argument becomes "%JMX_PASSWORD%" on Windows or "$JMX_PASSWORD"
					// elsewhere, so the shell expands it at run time.
					command = replaceJmxConnectionDetails(command,
							user.getUsername(), OsUtils.isWindows() ? "\"%" + JMX_PASSWORD_VARIABLE + "%\""
									: "\"$" + JMX_PASSWORD_VARIABLE + "\"",
							currentHostname);

					// ensure the password does not go in logs
					String loggableCmd = hidePassword(command);
					log.info("Processing command with resolved variables: "
							+ loggableCmd);

					// If several client scripts match, only the first one listed is used.
					command = jmxScripts[0].getAbsolutePath() + " " + command;
					loggableCmd = jmxScripts[0].getAbsolutePath() + " "
							+ loggableCmd;
					log.info("Processing command via Jmx: " + loggableCmd);
					String output = LocalScriptRunner.getInstance(log)
							.runNoLogging(command, true, environmentVariables,
									System.getProperty("MV_HOME"), 0);

					log.info("Command output>>");
					log.info(output);
					log.info("<<" + jmxScripts[0].getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Finds the token after "-password" and replaces every "-password <token>" with asterisks; for
	 * example "op -password "$JMX_PASSWORD" -port 1" becomes "op -password ******** -port 1". A
	 * command without the option is returned unchanged.
	 */
	private String hidePassword(String command) {
		boolean nextArgIsPassword = false;
		String[] commandLineArgs = command.split(" ");
		for (String commandLineArg : commandLineArgs) {
			if (StringUtils.isNotBlank(commandLineArg)) {
				if (nextArgIsPassword
						&& command.contains("-password " + commandLineArg)) {
					return command.replace("-password " + commandLineArg,
							"-password ********");
				}

				if ("-password".equals(commandLineArg)) {
					nextArgIsPassword = true;
				}
			}
		}
		return command;
	}

	/**
	 * The first pass records the value that follows each option. The second pass either appends a
	 * missing option or swaps its recorded value; for example, "op -username bob" with user alice
	 * becomes "op -username alice -password ... -hostname ... -port ...".
	 */
	private String replaceJmxConnectionDetails(String command, String user,
			String passwd, String hostName) {
		boolean nextArgIsJmxServerHostName = false;
		boolean nextArgIsJmxServerPort = false;
		boolean nextArgIsUsername = false;
		boolean nextArgIsPassword = false;
		String jmxServerHostName = null;
		Integer jmxServerPort = null;
		String jmxUsername = null;
		String jmxPassword = null;

		// make changes to replace the defaults
		String[] commandLineArgs = command.split(" ");
		for (String commandLineArg : commandLineArgs) {
			if (StringUtils.isNotBlank(commandLineArg)) {
				if (nextArgIsJmxServerHostName) {
					jmxServerHostName = commandLineArg;
					nextArgIsJmxServerHostName = false;
				} else if ("-hostname".equals(commandLineArg)) {
					nextArgIsJmxServerHostName = true;
				} else if (nextArgIsJmxServerPort) {
					// A port value that is not a number throws NumberFormatException. This ends
					// the calling loop, so later commands do not run.
					jmxServerPort = Integer.valueOf(commandLineArg);
					nextArgIsJmxServerPort = false;
				} else if ("-port".equals(commandLineArg)) {
					nextArgIsJmxServerPort = true;
				} else if (nextArgIsUsername) {
					jmxUsername = commandLineArg;
					nextArgIsUsername = false;
				} else if ("-username".equals(commandLineArg)) {
					nextArgIsUsername = true;
				} else if (nextArgIsPassword) {
					jmxPassword = commandLineArg;
					nextArgIsPassword = false;
				} else if ("-password".equals(commandLineArg)) {
					nextArgIsPassword = true;
				}
			}
		}

		// Presence is tested with a trailing space, so the option must be followed by a value to
		// count as given.
		if (!command.contains("-username ")) {
			command += " -username " + user;
		} else if (command.contains("-username " + jmxUsername)) {
			command = command.replace("-username " + jmxUsername, "-username "
					+ user);
		}
		if (!command.contains("-password ")) {
			command += " -password " + passwd;
		} else if (command.contains("-password " + jmxPassword)) {
			command = command.replace("-password " + jmxPassword,
					"-password " + passwd);
		}
		if (!command.contains("-hostname ")) {
			command += " -hostname " + hostName;
		} else if (command.contains("-hostname " + jmxServerHostName)) {
			command = command.replace("-hostname " + jmxServerHostName,
					"-hostname " + hostName);
		}
		if (!command.contains("-port ")) {
			command += " -port " + JMX_PORT;
		} else if (command.contains("-port " + jmxServerPort)) {
			command = command.replace("-port " + jmxServerPort, "-port "
					+ JMX_PORT);
		}

		return command;
	}
}
