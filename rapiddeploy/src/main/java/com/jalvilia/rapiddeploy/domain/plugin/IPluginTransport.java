/*
 * Contract for transport plugins acting on a target host given by name: running a command,
 * discovering the server, deploying and starting the agent, deploying Java, and reading file
 * information. Every call but canSetEnvironmentVariables may throw any Exception.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;

import java.util.List;

/**
 * A transport plugin: reaches the hosts of a target server.
 */
public interface IPluginTransport extends IPluginFunction {

    boolean canSetEnvironmentVariables();

    String executeCommandOnTarget(String hostname, List<String> environmentVariables, String command) throws Exception;

    void discoverServer(String hostname) throws Exception;

    List<Message> deployAgent(String hostname) throws Exception;

    List<Message> startAgent(String hostname) throws Exception;

    List<Message> deployJava(String hostname) throws Exception;

    FileInfo retrieveFileInformation(String hostname, String path, boolean checkSize, boolean checkDate,
            boolean checkContent) throws Exception;
}
