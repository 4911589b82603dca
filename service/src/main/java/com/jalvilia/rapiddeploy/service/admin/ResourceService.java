package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.xml.XmlResource;
import com.jalvilia.rapiddeploy.domain.log.RapidDeployLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import java.util.Collection;
import java.util.List;

public interface ResourceService {
    /**
     * Save a {@link Resource} object to the Xml file, {@link ResourceList}.
     * This is used for creating and updating objects based on existence.
     *
     * @param object
     * @param force
     * @return List
     */
    List<Message> createResource(ResourceList list, Resource object, boolean force, boolean validate) throws RapidDeployException, ValidationException;

    /**
     * Update {@link Resource} to the Xml object
     *
     * @return List
     * @throws RapidDeployException
     * @param resource
     * @param rebuild
     */
    List<Message> saveResource(ResourceList list, Resource resource, boolean rebuild) throws RapidDeployException;

    /**
     * Return the Project names that correspond to a resource quality.
     * @param resource the resource being quality checked
     * @param all Also check the disabled projects
     * @return The list of project names
     */
    List<String> validateProjectReferences(Resource resource, boolean all);

    /**
     * Return the names that reference a resource.
     * @param resource the resource being quality checked
     * @return The list of names
     */
    List<String> validateServerReferences(Resource resource);

    /**
     * Delete {@link Resource} object
     *
     * @return List
     */
    List<Message> deleteResource(ResourceList servers, Resource server) throws RapidDeployException;

    /**
     * Get the {@link Resource} data from Xml file
     *
     * @return {@link ResourceList}
     * @throws RapidDeployException
     */
    ResourceList getResourceList() throws RapidDeployException;

    /**
     * A call with no arguments resolves to the no-argument getResourceList() above, because Java
     * prefers non-varargs overloads. To reach this method with no formats, pass an empty array
     * explicitly.
     */
    Collection<Resource> getResourceList(ResourceFormat ... formats) throws RapidDeployException;

    /**
     * Reports through the RapidDeployLog and returns nothing; the overload below returns the
     * restored Resource.
     */
    void restoreResource(XmlResource item, RapidDeployLog rapidDeployLog);

    /**
     * Takes the message list as a parameter, and returns the restored Resource.
     */
    Resource restoreResource(XmlResource xmlResource, List<Message> messages);

    /**
     * Keyed by plugin name and a PluginType, whereas IntegrationService.loadPluginData takes the
     * type as a string.
     */
    ProjectPlugin loadPluginData(String pluginName, PluginType type);

    /**
     * Updates from the given ProjectPlugins model for the given plugin function; it returns
     * nothing.
     */
    void updatePluginData(ProjectPlugins model, IPluginFunction plugin);

    /**
     * Export to a resource.
     * @param signature The signature that identifies the matching method
     * @param propName The resource format
     * @param args The plugin function
     * @return messages for processing.
     */
    List<Message> exportToResource(String signature, ResourceFormat propName, IPluginFunction args);
}
