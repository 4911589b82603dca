/*
 * Contract for resource plugins: they convert between the XML string form, PluginData and the
 * plugin's own resource object, and validate, create, save or delete the resource, reporting
 * through a list of messages. Converting to an object, creating and saving may also throw
 * ValidationException.
 */
package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import java.util.List;

/**
 * A resource plugin: keeps a shared resource (library, dictionary, plugin data) as a file.
 */
public interface IPluginResource extends IPluginFunction {

    boolean isPluginType(String resourceType);

    void setPluginData(PluginData pluginData);

    ResourceManager<?> getResourceManager();

    PluginData convertStringToPluginData(String xmlData);

    PluginData convertObjectToPluginData(Object resource);

    Object convertPluginDataToObject(PluginData pluginData) throws ValidationException;

    List<Message> validate();

    List<Message> createResource() throws ValidationException;

    List<Message> saveResource() throws ValidationException;

    List<Message> deleteResource();
}
