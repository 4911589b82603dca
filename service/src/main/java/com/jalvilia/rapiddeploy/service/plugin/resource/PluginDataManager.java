/*
 * Reads, validates, writes and deletes a resource's plugin data, held as an XML file that maps to
 * ProjectPlugins. Every operation resolves its target through getPluginFile, so a directory
 * resource means plugin-data.xml inside it and any other path is used as is. read, getFile and
 * check start from the handler's resource File, while save and delete build a File from the
 * handler's resource path string. check, save and delete report results as Message lists instead
 * of throwing. On success, save appends the messages from the handler's updateResource, and delete
 * appends those from removeResource.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginDataManager implements ResourceManager<ProjectPlugins> {

    /**
     * File name used when the resource resolves to a directory.
     */
    public static final String DEFAULT_FILENAME = "plugin-data.xml";

    private static final Log log = LogFactory.getLog(PluginDataManager.class);

    private final AbstractResourceHandler<?> resourceHandler;

    /**
     * Rejecting null here lets every other method call the handler without its own null check.
     */
    public PluginDataManager(AbstractResourceHandler<?> resourceHandler) {
        if (resourceHandler == null) {
            throw new IllegalArgumentException("resourceHandler is EMPTY!");
        }
        this.resourceHandler = resourceHandler;
    }

    @Override
    public File getFile() {
        return getPluginFile(resourceHandler.getResourceFile());
    }

    @Override
    public ProjectPlugins read() {

        // A missing, nonexistent or zero-length file gives null rather than an exception, so
        // callers must handle null. An IOException is wrapped in RapidDeployException, and the
        // finally block closes the stream even if parsing throws. Text is decoded with the
        // platform default charset, the same one save writes with.
        try {
            File pluginFile = getPluginFile(resourceHandler.getResourceFile());

            if (pluginFile == null || !pluginFile.exists() || pluginFile.length() <= 0) {
                return null;
            }

            InputStream inputStream = new FileInputStream(pluginFile);
            try {
                return XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, IOUtils.toString(inputStream, Charset.defaultCharset()));
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

        } catch (IOException ex) {
            throw new RapidDeployException(ex.getMessage(), ex);
        }

    }

    public boolean canCheck() {
        return true;
    }

    /**
     * Stops at the first failure in this order: missing, unreadable, empty, unparsable. For
     * example, a zero-length file yields only the "is EMPTY" error and is never parsed.
     */
    public List<Message> check() {

        List<Message> msgs = new ArrayList<>();

        String summary = "Check " + resourceHandler.getSimpleName();

        try {
            // Get resource file
            File resourceFile = resourceHandler.getResourceFile();

            // Get plugin file
            File pluginFile = getPluginFile(resourceFile);

            if (pluginFile == null || !pluginFile.exists()) {
                msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + (pluginFile != null ? pluginFile.getAbsolutePath() : null) + "] does not exist."));
                return msgs;
            }

            if (!pluginFile.canRead()) {
                msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + pluginFile.getAbsolutePath() + "] cannot be read."));
                return msgs;
            }

            if (pluginFile.length() == 0) {
                msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + pluginFile.getAbsolutePath() + "] is EMPTY."));
                return msgs;
            }

            InputStream inputStream = new FileInputStream(pluginFile);
            try {
                // The parsed object is discarded, because only whether parsing throws matters
                // here.
                XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, IOUtils.toString(inputStream, Charset.defaultCharset()));
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            // Every earlier failure returns at once, so the list is still empty here and the INFO
            // message is added whenever parsing succeeds.
            if (msgs.isEmpty()) {
                msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + pluginFile.getAbsolutePath() + "] is valid."));
            }

        } catch (RapidDeployException ex) {
            // RapidDeployException messages are reported without logging, while any other
            // exception below is also logged with its stack trace.
            msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + ex.getMessage()));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + ex.getMessage()));
        }

        return msgs;

    }

    public boolean canEdit() {
        return true;
    }

    @Override
    public List<Message> save(ProjectPlugins data) {

        List<Message> msgs = new ArrayList<>();

        String summary = "Save " + resourceHandler.getSimpleName();

        try {
            // Get resource path
            String resourcePath = resourceHandler.getResourcePath();
            // A blank path stops the save before any directory or file is touched.
            if (StringUtils.isBlank(resourcePath)) {
                msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file path is not set!"));
                return msgs;
            }

            // Get resource file
            File resourceFile = new File(resourcePath);

            // A directory path keeps the plugin file inside it, so the directory itself is the
            // only path that must exist.
            if (resourceFile.isDirectory()) {

                resourceFile.mkdirs();

                if (!resourceFile.exists()) {
                    msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] does not exist!"));
                    return msgs;
                }

            } else {

                // A bare file name has no parent and resolves against the working directory, so no
                // directories are created for it.
                if (resourceFile.getParentFile() != null) {

                    resourceFile.getParentFile().mkdirs();

                    if (!resourceFile.getParentFile().exists()) {
                        msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data path [" + resourceFile.getParentFile().getAbsolutePath() + "] does not exist!"));
                        return msgs;
                    }

                }

                // An existing file that cannot be written is refused. A file that does not exist
                // yet passes and is created by the output stream below.
                if (resourceFile.exists() && !resourceFile.canWrite()) {
                    msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] cannot be written!"));
                    return msgs;
                }
            }

            // Get plugin file
            File pluginFile = getPluginFile(resourceFile);

            // Write plugin resource data
            OutputStream outputStream = new FileOutputStream(pluginFile);
            try {
                // Opening the stream above already truncated any existing file, so this XML
                // replaces the old content entirely. The finally block closes the stream even if
                // serialisation or writing throws.
                IOUtils.write(ObjectToXMLFileWriter.objectToXml(data, true, null), outputStream, Charset.defaultCharset());
            } finally {
                IOUtils.closeQuietly(outputStream);
            }

            // Success Message
            msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + pluginFile.getAbsolutePath() + "] was succesfully updated."));

            // Update resource
            msgs.addAll(resourceHandler.updateResource());

        } catch (RapidDeployException ex) {
            // Errors become messages, so save does not throw for them, and any messages added
            // before the failure are kept.
            msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + ex.getMessage()));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + ex.getMessage()));
        }

        return msgs;
    }

    public boolean canDelete() {
        return true;
    }

    public List<Message> delete() {

        List<Message> msgs = new ArrayList<>();

        String summary = "Delete " + resourceHandler.getSimpleName();

        try {

            // Get the resource path
            String resourcePath = resourceHandler.getResourcePath();

            // A blank path gives a warning rather than an error, unlike save.
            if (StringUtils.isBlank(resourcePath)) {
                msgs.add(new Message(Severity.WARNING, summary, "WARN: Nothing to delete, resource data file path is not set."));
                return msgs;
            }

            // Get plugin file
            File pluginFile = getPluginFile(new File(resourcePath));

            // Delete plugin file
            if (pluginFile.exists()) {
                // Reached only when the plugin file exists. Otherwise delete returns an empty list
                // and removeResource is never called.
                FileServices.delete(pluginFile);
                msgs.add(new Message(Severity.INFO, summary, "INFO: Resource Data [" + pluginFile.getAbsolutePath() + "] was succesfully deleted."));

                // Remove resource
                msgs.addAll(resourceHandler.removeResource());
            }

        } catch (RapidDeployException ex) {
            msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + ex.getMessage()));
        } catch (Exception ex) {
            // Other exceptions are logged with their stack trace but add no message, so the caller
            // may get an empty list.
            log.error(ex.getMessage(), ex);
        }

        return msgs;
    }

    /**
     * Example: an existing directory /data/app maps to /data/app/plugin-data.xml, while
     * /data/app/custom.xml, or a directory path that does not exist yet, is returned unchanged.
     * null maps to null.
     */
    private File getPluginFile(File resourceFile) {
        File pluginFile = resourceFile;

        if (resourceFile != null && resourceFile.isDirectory()) {
            pluginFile = new File(resourceFile.getAbsolutePath() + File.separator + DEFAULT_FILENAME);
        }

        return pluginFile;
    }

}
