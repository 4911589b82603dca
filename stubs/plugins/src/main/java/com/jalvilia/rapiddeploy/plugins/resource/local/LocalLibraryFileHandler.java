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
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Local library file stand-in: a resource whose content is a file or folder of this machine.
 */
public class LocalLibraryFileHandler extends AbstractLocalResourceHandler<LocalLibraryFileData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Library File (v1.0.0)";

    public LocalLibraryFileHandler() {
        super("contentPath", "file or folder");
    }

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

    @Override
    protected String getPath(LocalLibraryFileData data) {
        return data.getContentPath();
    }

    @Override
    protected LocalLibraryFileData newData(String path) {
        LocalLibraryFileData data = new LocalLibraryFileData();
        data.setContentPath(path);
        return data;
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
