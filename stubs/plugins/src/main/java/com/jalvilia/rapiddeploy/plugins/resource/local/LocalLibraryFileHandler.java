/*
 * STAND-IN for a real resource plugin (see README.md, "Stand-ins (stubs/)").
 * A real resource plugin keeps a library item (files fetched from a library or repository product, a shared
 * dictionary, shared plugin data) that projects and servers use; none can be had here. This one is a library file
 * resource whose content is a file or folder of this machine, named by its field: the resource is kept as its file
 * (the resource's path, the XML of its fields), and the deployment packages of the projects that use it carry that
 * file or folder, read here when the package is built, under resources/<resource name>.
 */
package com.jalvilia.rapiddeploy.plugins.resource.local;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Local library file stand-in: a resource whose content is a file or folder of this machine.
 */
public class LocalLibraryFileHandler extends AbstractResourceHandler<LocalLibraryFileData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Library File (v1.0.0)";

    private static final String CONTENT_PATH = "contentPath";

    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }

    @Override
    public ResourceManager<?> getResourceManager() {
        return new LibraryFileManager(this);
    }

    /**
     * @return the fields of the ui-plugin.xml holding the values of the resource's file
     */
    @Override
    public PluginData convertObjectToPluginData(Object resource) {
        PluginData pluginData = DeepCopy.copy(getPluginData());
        pluginData.setFieldValue(CONTENT_PATH, ((LocalLibraryFileData) resource).getContentPath());
        return pluginData;
    }

    @Override
    public Object convertPluginDataToObject(PluginData pluginData) {
        LocalLibraryFileData data = new LocalLibraryFileData();
        for (DynamicField field : DynamicFieldHelper.findDynamicFields(pluginData, CONTENT_PATH)) {
            data.setContentPath(field.getFieldValue());
        }
        return data;
    }

    /** The content is read here, when a package is built. */
    @Override
    protected boolean isDownloadOnTarget() {
        return false;
    }

    /**
     * @return the path of the file or folder the resource carries
     */
    @Override
    protected String getResourcePath() {
        LocalLibraryFileData data = (LocalLibraryFileData) convertPluginDataToObject();
        if (StringUtils.isBlank(data.getContentPath())) {
            throw new RapidDeployException("The resource [" + getResource().getName() + "] names no file or folder.");
        }
        return new File(OsUtils.replaceEnvironmentVariables(data.getContentPath())).getAbsolutePath();
    }

    @Override
    protected File getResourceFile() {
        return new File(getResourcePath());
    }

    /** Never asked for: the content is not downloaded on the target, so there is no link to it. */
    @Override
    protected File getResourceLink() {
        throw new RapidDeployException(PLUGIN_NAME + " resources are read on this machine: they have no link.");
    }

    /** The name without its version: resource types starting with it are of this plugin (older releases too). */
    @Override
    protected String getSimpleName() {
        return "Local Library File";
    }

    @Override
    protected Class<LocalLibraryFileData> getDomainClass() {
        return LocalLibraryFileData.class;
    }

    /**
     * @return an error when the file or folder the resource carries can't be read
     */
    @Override
    protected List<Message> checkResource() {
        List<Message> msgs = new ArrayList<>();
        File content = getResourceFile();
        if (content.exists() && content.canRead()) {
            msgs.add(new Message(Severity.INFO, "Check " + PLUGIN_NAME, "The " + (content.isDirectory() ? "folder" : "file")
                    + " [" + content + "] of the resource [" + getResource().getName() + "] can be read."));
        } else {
            msgs.add(new Message(Severity.ERROR, "Check " + PLUGIN_NAME, "The file or folder [" + content + "] of the resource ["
                    + getResource().getName() + "] does not exist or can't be read."));
        }
        return msgs;
    }
}
