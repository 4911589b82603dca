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
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Local data dictionary stand-in: a resource whose data dictionary is a file of this machine.
 */
public class LocalDataDictionaryHandler extends AbstractResourceHandler<LocalDataDictionaryData> {

    private static final long serialVersionUID = 1L;

    public static final String PLUGIN_NAME = "Local Data Dictionary (v1.0.0)";

    private static final String PATH = "path";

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

    /**
     * @return the fields of the ui-plugin.xml holding the values of the resource's file
     */
    @Override
    public PluginData convertObjectToPluginData(Object resource) {
        PluginData pluginData = DeepCopy.copy(getPluginData());
        pluginData.setFieldValue(PATH, ((LocalDataDictionaryData) resource).getPath());
        return pluginData;
    }

    @Override
    public Object convertPluginDataToObject(PluginData pluginData) {
        LocalDataDictionaryData data = new LocalDataDictionaryData();
        for (DynamicField field : DynamicFieldHelper.findDynamicFields(pluginData, PATH)) {
            data.setPath(field.getFieldValue());
        }
        return data;
    }

    /** The dictionary is read here, when a project takes its entries. */
    @Override
    protected boolean isDownloadOnTarget() {
        return false;
    }

    /**
     * @return the path of the data dictionary file (or of its folder)
     */
    @Override
    protected String getResourcePath() {
        LocalDataDictionaryData data = (LocalDataDictionaryData) convertPluginDataToObject();
        if (StringUtils.isBlank(data.getPath())) {
            throw new RapidDeployException("The resource [" + getResource().getName() + "] names no data dictionary file.");
        }
        return new File(OsUtils.replaceEnvironmentVariables(data.getPath())).getAbsolutePath();
    }

    @Override
    protected File getResourceFile() {
        return new File(getResourcePath());
    }

    /** Never asked for: the dictionary is not downloaded on the target, so there is no link to it. */
    @Override
    protected File getResourceLink() {
        throw new RapidDeployException(PLUGIN_NAME + " resources are read on this machine: they have no link.");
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
