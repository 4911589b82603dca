/*
 * Carries an edit of one target's dictionary properties as a JAXB root element. The target is
 * named by its server, installation and application names, and the element also holds the text
 * lines describing the edit and the edited properties. The project reference is kept only in
 * memory.
 */
package com.jalvilia.rapiddeploy.domain.deploy.environment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

/**
 * An edition of the dictionary properties of one target of a project, with the lines
 * describing the changes; kept as XML while it waits for approval.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TargetChangeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Excluded from the XML, so a request read back from XML has no project until the caller sets
     * one.
     */
    @XmlTransient
    private Project project;

    private String serverName;

    private String environmentName;

    private String applicationName;

    /**
     * Written as a changeLog element wrapping one line element per entry. It starts as an empty
     * list so callers can add lines at once, though the setter can replace it with null.
     */
    @XmlElementWrapper(name = "changeLog")
    @XmlElement(name = "line")
    private List<String> changeLog = new ArrayList<>();

    /**
     * Wrapped in a dataDictionaryProperties element with one property element per entry. The id
     * and server of each property are left out by its own mapping.
     */
    @XmlElementWrapper(name = "dataDictionaryProperties")
    @XmlElement(name = "property")
    private List<EnvironmentProperty> dataDictionaryProperties = new ArrayList<>();

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public List<String> getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(List<String> changeLog) {
        this.changeLog = changeLog;
    }

    public List<EnvironmentProperty> getDataDictionaryProperties() {
        return dataDictionaryProperties;
    }

    public void setDataDictionaryProperties(List<EnvironmentProperty> dataDictionaryProperties) {
        this.dataDictionaryProperties = dataDictionaryProperties;
    }
}
