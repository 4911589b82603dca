/*
 * Describes a plugin file. A non-zip is taken as the plugin jar itself; a zip is scanned once in
 * the constructor, which records its jar directly under lib/ and those directly under ext-lib/
 * with the home-folder files they install to. isInstalled compares those files with the zip
 * entries by size and CRC-32, and install extracts them; both reopen the zip, so it must still be
 * there. Equality and hash code rest only on the absolute plugin file.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One plugin file on disk: either a plugin jar in the lib folder, or a plugin zip in the plugins folder
 * of the home folder (HOME/plugins/x.zip). A plugin zip holds the plugin jar under "lib/" and the jars it
 * needs under "ext-lib/"; installing it copies them to HOME/lib and HOME/ext-lib.
 */
public class RapidDeployPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(RapidDeployPlugin.class);

    public static final String LIB_DIR = "lib";
    public static final String EXT_LIB_DIR = "ext-lib";

    /**
     * Absolute, so equals, hashCode and hasPluginJar do not depend on the working directory.
     */
    private final File pluginFile;
    /**
     * The plugin file itself for a non-zip; for a zip, its target in HOME/lib, or null when no
     * lib/ jar was found.
     */
    private final File pluginJarFile;
    private final List<File> extLibJarFiles = new ArrayList<>();
    /** zip entry name of each jar to install, and the file it is installed to */
    private final Map<String, File> installs = new LinkedHashMap<>();

    public RapidDeployPlugin(File pluginFile) {
        this.pluginFile = pluginFile.getAbsoluteFile();
        // The extension check ignores case; any other extension takes the jar path and leaves
        // installs empty.
        if (!"zip".equalsIgnoreCase(FilenameUtils.getExtension(pluginFile.getName()))) {
            this.pluginJarFile = this.pluginFile;
            return;
        }
        File home = this.pluginFile.getParentFile().getParentFile();
        String jarEntry = null;
        List<String> extLibEntries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(this.pluginFile)) {
            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.toLowerCase().endsWith(".jar")) {
                    continue;
                }
                // Parent path without its trailing slash, so only jars directly in lib/ or
                // ext-lib/ match: "lib/sub/a.jar" gives "lib/sub" and "x/lib/a.jar" gives "x/lib",
                // both skipped.
                String dir = FilenameUtils.getPathNoEndSeparator(name);
                // Only the first lib/ jar in zip order is kept; later ones fail both tests and are
                // ignored.
                if (jarEntry == null && LIB_DIR.equals(dir)) {
                    jarEntry = name;
                } else if (EXT_LIB_DIR.equals(dir)) {
                    extLibEntries.add(name);
                }
            }
        } catch (IOException e) {
            // Only logged: entries read before the failure still count, and with no lib/ jar found
            // the plugin jar becomes null.
            log.error("Cannot read plugin file [" + this.pluginFile + "]: " + e.getMessage(), e);
        }
        // No ext-lib target is recorded either, so installs stays empty.
        if (jarEntry == null) {
            this.pluginJarFile = null;
            return;
        }
        // Only the entry's file name is kept: "lib/my-plugin.jar" installs to
        // HOME/lib/my-plugin.jar.
        this.pluginJarFile = new File(new File(home, LIB_DIR), FilenameUtils.getName(jarEntry));
        // Plugin jar first; the LinkedHashMap keeps this order for checking and extracting.
        installs.put(jarEntry, pluginJarFile);
        for (String name : extLibEntries) {
            File extLibJarFile = new File(new File(home, EXT_LIB_DIR), FilenameUtils.getName(name));
            extLibJarFiles.add(extLibJarFile);
            installs.put(name, extLibJarFile);
        }
    }

    public File getPluginFile() {
        return pluginFile;
    }

    public File getPluginJarFile() {
        return pluginJarFile;
    }

    public List<File> getExtLibJarFiles() {
        return extLibJarFiles;
    }

    public boolean hasPluginJar(File file) {
        // The argument is made absolute so a relative path to the same jar matches too.
        return file != null && pluginJarFile != null && pluginJarFile.equals(file.getAbsoluteFile());
    }

    public boolean hasExtLibJar(File file) {
        return file != null && extLibJarFiles.contains(file.getAbsoluteFile());
    }

    /**
     * True when the plugin jar and its ext-lib jars are in place with the content the plugin zip holds.
     */
    public boolean isInstalled() {
        if (pluginJarFile == null || !pluginJarFile.isFile()) {
            return false;
        }
        if (installs.isEmpty()) {
            return true;
        }
        try (ZipFile zip = new ZipFile(pluginFile)) {
            for (Map.Entry<String, File> install : installs.entrySet()) {
                ZipEntry entry = zip.getEntry(install.getKey());
                File file = install.getValue();
                // Out of date when the entry has gone, the target is missing, or size or CRC-32
                // differ; the file is read for its checksum only when the lengths agree.
                if (entry == null || !file.isFile() || file.length() != entry.getSize()
                        || FileUtils.checksumCRC32(file) != entry.getCrc()) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.error("Cannot read plugin file [" + pluginFile + "]: " + e.getMessage(), e);
            // An unreadable zip counts as not installed instead of failing.
            return false;
        }
    }

    /**
     * Copies the plugin jar and the ext-lib jars out of the plugin zip into the lib and ext-lib folders.
     */
    public void install() {
        if (!pluginFile.isFile()) {
            throw new RapidDeployException("Plugin file [" + pluginFile + "] does not exist.");
        }
        // A zip with no lib/ jar gives only a warning.
        if (pluginJarFile == null) {
            log.warn("Plugin file [" + pluginFile + "] holds no plugin jar under " + LIB_DIR + "/, nothing to install.");
            return;
        }
        if (installs.isEmpty()) {
            return;
        }
        try (ZipFile zip = new ZipFile(pluginFile)) {
            for (Map.Entry<String, File> install : installs.entrySet()) {
                try (InputStream in = zip.getInputStream(zip.getEntry(install.getKey()))) {
                    // Overwrites the target, creating the lib or ext-lib folder if needed.
                    FileUtils.copyInputStreamToFile(in, install.getValue());
                }
                log.info("Installed [" + install.getValue() + "] from plugin [" + pluginFile.getName() + "].");
            }
        } catch (IOException e) {
            // Jars extracted before the failing entry stay in place.
            throw new RapidDeployException("Cannot install plugin [" + pluginFile + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RapidDeployPlugin && pluginFile.equals(((RapidDeployPlugin) obj).pluginFile);
    }

    @Override
    public int hashCode() {
        return pluginFile.hashCode();
    }
}
