/*
 * Carries a promotion request as a JAXB root element: the project name plus the chosen targets,
 * dictionary properties and resources, bound field by field. Each array is written as repeated
 * elements named by its @XmlElement, so these field names do not appear in the XML.
 */
package com.jalvilia.rapiddeploy.domain.deploy.environment;

import java.io.Serializable;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;

/**
 * A promotion of dictionary properties and resources of a project to some targets
 * (server.installation.application); kept as XML while it waits for approval.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PromoteEnvironmentConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String projectName;

    /**
     * Each entry is one target path, written as a separate selectedEnv element. Renaming the
     * element stops XML that is already stored from reading back into this field.
     */
    @XmlElement(name = "selectedEnv")
    private String[] selectedEnvList;

    /**
     * Each property is written through its own JAXB mapping, which leaves out its id and server.
     */
    @XmlElement(name = "selectedProperty")
    private EnvironmentProperty[] selectedDataDictionaryList;

    @XmlElement(name = "selectedResource")
    private Resource[] selectedResourcesList;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String[] getSelectedEnvList() {
        return selectedEnvList;
    }

    public void setSelectedEnvList(String[] selectedEnvList) {
        this.selectedEnvList = selectedEnvList;
    }

    public EnvironmentProperty[] getSelectedDataDictionaryList() {
        return selectedDataDictionaryList;
    }

    public void setSelectedDataDictionaryList(EnvironmentProperty[] selectedDataDictionaryList) {
        this.selectedDataDictionaryList = selectedDataDictionaryList;
    }

    public Resource[] getSelectedResourcesList() {
        return selectedResourcesList;
    }

    public void setSelectedResourcesList(Resource[] selectedResourcesList) {
        this.selectedResourcesList = selectedResourcesList;
    }
}
