/*
 * Common part of the STAND-INs for real resource plugins (see README.md, "Stand-ins (stubs/)"): the local library file
 * and the local data dictionary stand in for resource plugins that keep their content in a library or repository
 * product; none can be had here. Their content is a file or folder of this machine, named by their one field: the
 * resource is kept as its file (the resource's path, the XML of its fields), and the content is read here.
 */
package com.jalvilia.rapiddeploy.plugins.resource.local;

import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicFieldHelper;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A local resource stand-in: its content is the file or folder of this machine that its one field names.
 *
 * @param <T> the resource's file, holding the path
 */
public abstract class AbstractLocalResourceHandler<T> extends AbstractResourceHandler<T> {

    private static final long serialVersionUID = 1L;

    /** the key of the field (in the ui-plugin.xml) naming the file or folder */
    private final String pathField;

    /** what the path names, for the error when it is blank */
    private final String pathName;

    protected AbstractLocalResourceHandler(String pathField, String pathName) {
        this.pathField = pathField;
        this.pathName = pathName;
    }

    /**
     * @return the path that the resource's file holds
     */
    protected abstract String getPath(T data);

    /**
     * @return a resource's file holding the path
     */
    protected abstract T newData(String path);

    /**
     * @return the fields of the ui-plugin.xml holding the values of the resource's file
     */
    @Override
    public PluginData convertObjectToPluginData(Object resource) {
        PluginData pluginData = DeepCopy.copy(getPluginData());
        pluginData.setFieldValue(pathField, getPath(getDomainClass().cast(resource)));
        return pluginData;
    }

    @Override
    public Object convertPluginDataToObject(PluginData pluginData) {
        String path = null;
        for (DynamicField field : DynamicFieldHelper.findDynamicFields(pluginData, pathField)) {
            path = field.getFieldValue();
        }
        return newData(path);
    }

    /** The content is read here, when a project or package takes it. */
    @Override
    protected boolean isDownloadOnTarget() {
        return false;
    }

    /**
     * @return the path of the file or folder the resource names
     */
    @Override
    protected String getResourcePath() {
        String path = getPath(getDomainClass().cast(convertPluginDataToObject()));
        if (StringUtils.isBlank(path)) {
            throw new RapidDeployException("The resource [" + getResource().getName() + "] names no " + pathName + ".");
        }
        return new File(OsUtils.replaceEnvironmentVariables(path)).getAbsolutePath();
    }

    @Override
    protected File getResourceFile() {
        return new File(getResourcePath());
    }

    /** Never asked for: the content is not downloaded on the target, so there is no link to it. */
    @Override
    protected File getResourceLink() {
        throw new RapidDeployException(getPluginName() + " resources are read on this machine: they have no link.");
    }
}
