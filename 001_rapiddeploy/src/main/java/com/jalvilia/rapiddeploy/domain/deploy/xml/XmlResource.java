package com.jalvilia.rapiddeploy.domain.deploy.xml;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;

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
    private String plugiData;
    private String resourceData;

    public XmlResource() {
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
