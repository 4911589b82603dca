package com.jalvilia.rapiddeploy.domain.common;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * An entry of the plugin registry (the update site): a plugin package to download or upload and install,
 * and what its installation does (copy the jar/zip, install it as a plugin, deploy a war, apply an iFix,
 * unzip it into the home folder, run its scripts or its JMX commands).
 */
public class PluginRegistry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stripped from the end of the version by getVersion.
     */
    private static final String SNAPSHOT = "-SNAPSHOT";

    private final String name;
    /** the artifact to resolve on the update site */
    private final String description;
    private final String url;
    /** the full version, as the update site knows it (e.g. 5.2.0-SNAPSHOT) */
    private final String version;
    /**
     * These fields are set after construction; the flags default to false.
     */
    private String fileName;
    private String webAppDir;
    /**
     * The flags are independent, so one entry may ask for several install actions.
     */
    private boolean copy;
    private boolean plugin;
    private boolean war;
    private boolean iFix;
    private boolean unzip;
    private boolean scripts;
    private boolean jmx;
    /** an earlier version of this plugin is installed */
    private boolean newer;

    public PluginRegistry(String name, String description, String url, String version) {
        this.name = name;
        this.description = description;
        this.url = url;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The release version (without -SNAPSHOT): the name of the folder of this version's scripts.
     */
    public String getVersion() {
        // "5.2.0-SNAPSHOT" gives "5.2.0", and "5.2.0" is returned unchanged. The match is
        // case-sensitive, so "-snapshot" stays. A null version gives null.
        return StringUtils.removeEnd(version, SNAPSHOT);
    }

    public String getVersionAsString() {
        // Keeps the suffix, e.g. "5.2.0-SNAPSHOT", for lookups on the update site.
        return version;
    }

    /**
     * The folder of this plugin in the home folder (MV_HOME/plugins/name), holding a folder per version.
     */
    public String getPluginsDirNoVersion() {
        // No version segment is added, e.g. name "foo" gives <home>/plugins/foo. The version
        // folders sit beneath it.
        return new File(new File(OsUtils.getMvHome(), "plugins"), name).getPath();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getWebAppDir() {
        return webAppDir;
    }

    public void setWebAppDir(String webAppDir) {
        this.webAppDir = webAppDir;
    }

    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }

    public boolean isWar() {
        return war;
    }

    public void setWar(boolean war) {
        this.war = war;
    }

    public boolean isIFix() {
        return iFix;
    }

    public void setIFix(boolean iFix) {
        this.iFix = iFix;
    }

    public boolean isUnzip() {
        return unzip;
    }

    public void setUnzip(boolean unzip) {
        this.unzip = unzip;
    }

    public boolean isScripts() {
        return scripts;
    }

    public void setScripts(boolean scripts) {
        this.scripts = scripts;
    }

    public boolean isJmx() {
        return jmx;
    }

    public void setJmx(boolean jmx) {
        this.jmx = jmx;
    }

    public boolean isNewer() {
        return newer;
    }

    public void setNewer(boolean newer) {
        this.newer = newer;
    }
}
