/*
 * STAND-IN for a real transport plugin (see README.md, "Stand-ins (stubs/)").
 * A real transport plugin reaches the hosts of a target server over SSH, through an agent or the like; no such
 * plugin can be had here. This one works on this machine only: a host name must stand for this machine (a
 * loopback address, its host name or one of the names set in the plugin's data), and everything is done here
 * for real: commands run in a local shell, files are read from the local disk, and a deployment job runs the
 * deployment runtime (setting deployment.class) in a new local Java process. No agent is deployed or started and no
 * Java is copied: commands run in local processes, with this machine's Java, and the messages say so.
 */
package com.jalvilia.rapiddeploy.plugins.transport.local;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.environment.impl.AbstractDiscoveryService;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.plugin.transport.AbstractTransportHandler;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Local transport stand-in: the hosts of a target server are this machine.
 */
public class LocalTransportHandler extends AbstractTransportHandler<LocalTransportData> {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(LocalTransportHandler.class);

    public static final String PLUGIN_NAME = "Local Transport (v1.0.0)";

    private LocalTransportData data;

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.transport;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    /** The default transport: a server found by discovery of a project's targets is reached through it. */
    @Override
    public boolean isDefaultSelected() {
        return true;
    }

    @Override
    public void init(Server server) {
        data = init(server, LocalTransportData.class);
    }

    @Override
    public void init(Resource resource) {
        data = init(resource, LocalTransportData.class);
    }

    /**
     * @return the command that runs the deployment job on this machine
     */
    @Override
    public JobCommand init(JobHandler<?> jobHandler) throws Exception {
        if (!(jobHandler instanceof DeploymentJobHandler)) {
            throw new RapidDeployException("The local transport runs deployment jobs only, not ["
                    + jobHandler.getClass().getSimpleName() + "].");
        }
        return new LocalDeploymentCommand(this, (DeploymentJobHandler) jobHandler);
    }

    @Override
    public void destroy() {
        data = null;
    }

    /**
     * @return the user this server runs as: commands on this machine run as that user, without a password
     */
    @Override
    public TransportCredentials getTransportCredentials() {
        return new TransportCredentials(OsUtils.getUserName(), null);
    }

    /** The server's environment properties are set as environment variables of the commands. */
    @Override
    public boolean canSetEnvironmentVariables() {
        return true;
    }

    /**
     * Runs the command in a shell of this machine, in the server's build store when it exists.
     *
     * @param environmentVariables NAME=value entries, added to the server's environment properties
     * @return the output of the command (standard error included)
     * @throws IOException when the command ends with an exit code other than 0 (the message holds the output)
     */
    @Override
    public String executeCommandOnTarget(String hostname, List<String> environmentVariables, String command) throws Exception {
        checkLocalHost(hostname);
        Map<String, String> variables = getEnvironmentVariables();
        if (environmentVariables != null) {
            for (String variable : environmentVariables) {
                if (StringUtils.contains(variable, '=')) {
                    variables.put(StringUtils.substringBefore(variable, "="), StringUtils.substringAfter(variable, "="));
                }
            }
        }
        return LocalScriptRunner.getInstance(log).run(command, true, variables, getWorkingDirectory());
    }

    /**
     * Stores what this machine is (operating system and its version) as the server's product and version.
     */
    @Override
    public void discoverServer(String hostname) throws Exception {
        checkLocalHost(hostname);
        Server found = new Server(getServer().getDisplayname());
        found.setHostname(hostname);
        found.setProduct(OsType.getCurrentOsType().toString());
        found.setVersion(OsUtils.getOsName() + " " + OsUtils.getOsVersion() + " (" + OsUtils.getOsArch() + ")");
        found.setEnvironments(Collections.emptySet());
        log.info("Discovered [" + hostname + "]: " + found.getProduct() + ", " + found.getVersion());
        AbstractDiscoveryService.saveFoundServer(hostname, getServer(), found,
                AppContext.get().getBean("serverRepository", ServerRepository.class),
                AppContext.get().getBean("environmentRepository", EnvironmentRepository.class),
                AppContext.get().getBean("globalConfig", GlobalConfig.class));
    }

    @Override
    public List<Message> deployAgent(String hostname) throws Exception {
        checkLocalHost(hostname);
        return info("Deploy Agent", "No agent was deployed to [" + hostname + "]: the local transport needs none, "
                + "its commands run in local processes of this machine.");
    }

    @Override
    public List<Message> startAgent(String hostname) throws Exception {
        checkLocalHost(hostname);
        return info("Start Agent", "No agent was started on [" + hostname + "]: the local transport needs none, "
                + "its commands run in local processes of this machine.");
    }

    public boolean canTestConnection() {
        return true;
    }

    /**
     * @return whether the host name stands for this machine
     */
    public List<Message> testConnection(String hostname) {
        if (isLocalHost(hostname)) {
            return info("Test Connection", "SUCCESS: [" + hostname + "] is this machine.");
        }
        List<Message> msgs = new ArrayList<>();
        msgs.add(new Message(Severity.ERROR, "Test Connection", "ERROR: [" + hostname + "] is not this machine: "
                + "the local transport reaches this machine only."));
        return msgs;
    }

    public boolean canStartAgent() {
        return false;
    }

    public boolean canDeployBinaries() {
        return false;
    }

    @Override
    public List<Message> deployJava(String hostname) throws Exception {
        checkLocalHost(hostname);
        File java = getJavaCommand();
        if (!java.canExecute()) {
            throw new FileNotFoundException("No Java found on [" + hostname + "] at [" + java + "].");
        }
        return info("Deploy Java", "No Java was copied to [" + hostname + "]: the Java of this machine is used, ["
                + java + "].");
    }

    /**
     * Reads the file of this machine: its size, last modification time and the SHA-1 of its content, as asked.
     */
    @Override
    public FileInfo retrieveFileInformation(String hostname, String path, boolean checkSize, boolean checkDate,
            boolean checkContent) throws Exception {
        checkLocalHost(hostname);
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("File [" + path + "] does not exist on [" + hostname + "].");
        }
        return new FileInfo(path, checkSize ? file.length() : null, checkDate ? file.lastModified() : null,
                checkContent ? FileServices.getSHA1CheckSum(path) : null);
    }

    /**
     * @return the Java home that runs the deployments: the one of the plugin data, else this server's
     */
    String getJavaHome() {
        String javaHome = data != null ? OsUtils.replaceEnvironmentVariables(data.getJavaHome()) : null;
        return StringUtils.isNotBlank(javaHome) ? javaHome : OsUtils.getJavaHome();
    }

    /**
     * @return the java command of the Java home that runs the deployments
     */
    File getJavaCommand() {
        return new File(getJavaHome(), "bin" + File.separator + (OsUtils.isWindows() ? "java.exe" : "java"));
    }

    /**
     * @return the server's environment properties, by key
     */
    Map<String, String> getEnvironmentVariables() {
        Map<String, String> variables = new HashMap<>();
        if (getServer() != null && getServer().getEnvironmentProperties() != null) {
            for (EnvironmentProperty property : getServer().getEnvironmentProperties()) {
                variables.put(property.getKey(), property.getValue());
            }
        }
        return variables;
    }

    private String getWorkingDirectory() {
        if (getServer() != null && StringUtils.isNotBlank(getServer().getBuildStore())
                && new File(getServer().getBuildStore()).isDirectory()) {
            return getServer().getBuildStore();
        }
        return null;
    }

    void checkLocalHost(String hostname) {
        if (!isLocalHost(hostname)) {
            throw new RapidDeployException("Host [" + hostname + "] is not this machine: the local transport (a "
                    + "stand-in) reaches this machine only.");
        }
    }

    /**
     * A host is this machine when it is a loopback address, this machine's host name or one of the names of the
     * plugin data. Names are not looked up.
     */
    private boolean isLocalHost(String hostname) {
        if (StringUtils.isBlank(hostname)) {
            return false;
        }
        String name = hostname.trim();
        if (name.matches("127(\\.\\d{1,3}){3}") || name.equals("::1") || name.equals("[::1]")) {
            return true;
        }
        HashSet<String> names = new HashSet<>();
        if (data != null && data.getLocalHostnames() != null) {
            Collections.addAll(names, data.getLocalHostnames().trim().split("[,;\\s]+"));
        }
        try {
            names.add(OsUtils.getHostname());
        } catch (UnknownHostException e) {
            log.debug(e.getMessage());
        }
        for (String local : names) {
            if (Strings.CI.equals(local, name)) {
                return true;
            }
        }
        return false;
    }

    private static List<Message> info(String summary, String detail) {
        List<Message> msgs = new ArrayList<>();
        msgs.add(new Message(Severity.INFO, summary, detail));
        return msgs;
    }
}
