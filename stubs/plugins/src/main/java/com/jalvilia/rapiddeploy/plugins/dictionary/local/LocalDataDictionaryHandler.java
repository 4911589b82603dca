/*
 * STAND-IN for a real resource plugin (see README.md, "Stand-ins (stubs/)").
 * A real resource plugin keeps a data dictionary shared by projects in a file library or a repository product; none
 * can be had here. This one keeps it in a data dictionary file of this machine, named by its field "path" (a folder
 * stands for its data-dictionary.xml): the resource is kept as its file (the resource's path, the XML of its fields),
 * and the projects that use it take its entries as external values. It is the default resource plugin, the one a
 * dictionary exported from a project is kept by.
 */
package com.jalvilia.rapiddeploy.plugins.dictionary.local;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.plugins.resource.local.AbstractLocalResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;

import java.util.List;

/**
 * Local data dictionary stand-in: a resource whose data dictionary is a file of this machine.
 */
public class LocalDataDictionaryHandler extends AbstractLocalResourceHandler<LocalDataDictionaryData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Data Dictionary (v1.0.0)";

    public LocalDataDictionaryHandler() {
        super("path", "data dictionary file");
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
        return new DataDictionaryManager(this);
    }

    /** The default resource plugin: a dictionary exported from a project becomes a resource of this type. */
    @Override
    public boolean isDefaultSelected() {
        return true;
    }

    @Override
    protected String getPath(LocalDataDictionaryData data) {
        return data.getPath();
    }

    @Override
    protected LocalDataDictionaryData newData(String path) {
        LocalDataDictionaryData data = new LocalDataDictionaryData();
        data.setPath(path);
        return data;
    }

    @Override
    protected String getSimpleName() {
        return PLUGIN_NAME;
    }

    @Override
    protected Class<LocalDataDictionaryData> getDomainClass() {
        return LocalDataDictionaryData.class;
    }

    /**
     * @return an error when the data dictionary can't be read or holds keys without the delimiters
     */
    @Override
    protected List<Message> checkResource() {
        return new DataDictionaryManager(this).check();
    }
}
