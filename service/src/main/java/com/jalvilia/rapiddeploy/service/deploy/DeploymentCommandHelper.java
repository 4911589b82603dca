/*
 * Builds file paths on a target server under its build store. It picks Windows or Unix separators
 * by whether the server's product matches the Windows OS type, ignoring case. Temporary files get
 * the command list's date-time stamp as a prefix, and job lock files are named from the job id.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.service.deploy.commands.AbstractCommandList;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class DeploymentCommandHelper {
    public static String getRemoteFilePath(Server server, String filename, boolean tempFile, AbstractCommandList commandList) {
        // Ensure we only return file + path values when there is a filename specified
        if(StringUtils.isNotBlank(filename)) {
            // Paths are joined with the local File.separator and only then normalised, so the
            // result suits the target server, not the machine running this code. Example: build
            // store /opt/store, file a.zip, stamp S, temporary, non-Windows server gives
            // /opt/store/S_a.zip.
            boolean windowsStyle = server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString());
            StringBuilder sb = new StringBuilder();
            if(tempFile && commandList != null ) {
                sb.append(server.getBuildStore()).append(File.separator).
                        append(getTempFileName(filename, commandList));
            }else{
                sb.append(server.getBuildStore()).append(File.separator).append(filename);
            }
            if (windowsStyle) {
                return FilenameUtils.separatorsToWindows(sb.toString());
            }else{
                return FilenameUtils.separatorsToUnix(sb.toString());
            }
        }
        return null;
    }

    public static String getRemoteBuildStorePath(Server server) {
        return server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString()) ?
                FilenameUtils.separatorsToWindows(server.getBuildStore()) :
                FilenameUtils.separatorsToUnix(server.getBuildStore());
    }

    public static String getTempFileName(String filename, AbstractCommandList commandList){
        // With no command list or a blank stamp, the filename is returned unchanged.
        if (commandList != null && StringUtils.isNotBlank(commandList.DATETIME_STAMP)) {
            return commandList.DATETIME_STAMP + "_" + filename;
        }
        return filename;
    }

    public static String getRemoteJobLockFilePath(DeploymentJobHandler jobHandler, AbstractCommandList commandList) {
        // All three must be present; otherwise no lock path is produced.
        if (jobHandler != null && jobHandler.getJobRequest() != null && jobHandler.getServer() != null) {
            return getRemoteJobLockFilePath(jobHandler.getServer(), jobHandler.getJobRequestId(), commandList);
        }
        return null;
    }
    public static String getRemoteJobLockFilePath(Server server, Integer jobId, AbstractCommandList commandList) {
        if (server != null) {
            String filename = "JOBID_" + jobId + ".lock";
            // Passed as non-temporary, so the lock name never carries the stamp.
            return getRemoteFilePath(server, filename, false, commandList);
        }
        return null;
    }
}
