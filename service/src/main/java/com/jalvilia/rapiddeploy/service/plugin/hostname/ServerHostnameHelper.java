package com.jalvilia.rapiddeploy.service.plugin.hostname;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.service.plugin.provide.AbstractCloudProviderHandler;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The host names a job reaches a server on.
 */
public class ServerHostnameHelper {

    /**
     * @param withCloudInstances also the public addresses that the server's cloud provider plugin holds
     * @return the server's host names
     */
    public static List<String> getHostnames(Server server, boolean withCloudInstances) {
        // Addresses are appended to the list the server returns, not to a copy made here.
        List<String> hostnames = server.getHostnames();
        if (withCloudInstances && server.getCloudProviderHandler() != null
                && server.getCloudProviderHandler().getPluginData() != null) {
            for (DynamicField field : server.getCloudProviderHandler().getPluginData().getFields()) {
                if (AbstractCloudProviderHandler.PLUGINDATA_PUBLICIP.equals(field.getFieldKey())) {
                    // Each of comma, semicolon and space separates addresses. Runs of them give no
                    // empty entries, and an address already listed is skipped.
                    for (String address : StringUtils.split(field.getFieldValue(), ",; ")) {
                        if (!hostnames.contains(address)) {
                            hostnames.add(address);
                        }
                    }
                }
            }
        }
        return hostnames;
    }
}
