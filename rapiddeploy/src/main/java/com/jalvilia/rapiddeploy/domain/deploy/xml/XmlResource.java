package com.jalvilia.rapiddeploy.domain.deploy.xml;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

/**
 * A resource, as exported with a project or server (project export, backup): its description,
 * the data of its plugin and, for dictionary, transport and cloud provider resources, its content.
 */
@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private String resourceType;
    private ResourceFormat resourceFormat;
    /**
     * The plugin's data, converted to its object and marshalled again as XML; stays null when no
     * plugin is given.
     */
    private String plugiData;
    /**
     * The resource's content as XML, read from its resource manager; null for other formats, or
     * when there is no plugin or resource manager.
     */
    private String resourceData;

    /**
     * Used by JAXB when an export is read back.
     */
    public XmlResource() {
    }

    /**
     * @param resource the resource
     * @param plugin its resource plugin, initialised with it (null when unknown)
     */
    public XmlResource(Resource resource, IPluginResource plugin) {
        this.name = resource.getName();
        this.description = resource.getDescription();
        this.resourceType = resource.getResourceType();
        this.resourceFormat = resource.getResourceFormat();
        if (plugin != null) {
            // the plugin's data as the resource's own file keeps it: what restoring reads back (convertStringToPluginData)
            try {
                this.plugiData = ObjectToXMLFileWriter.objectToXml(plugin.convertPluginDataToObject(plugin.getPluginData()));
            } catch (ValidationException e) {
                // Rethrown unchecked with the same message, since this constructor declares no
                // exceptions.
                throw new RapidDeployException(e.getMessage(), e);
            }
            // Other formats export only their description and plugin data, not their content.
            if ((resourceFormat == ResourceFormat.Dictionary || resourceFormat == ResourceFormat.Transport
                    || resourceFormat == ResourceFormat.CloudProvider) && plugin.getResourceManager() != null) {
                this.resourceData = ObjectToXMLFileWriter.objectToXml(plugin.getResourceManager().read());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceType() {
        return resourceType;
    }

    public ResourceFormat getResourceFormat() {
        return resourceFormat;
    }

    public String getPlugiData() {
        return plugiData;
    }

    public String getResourceData() {
        return resourceData;
    }
}
