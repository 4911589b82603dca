/*
 * Wraps a list of deployment requests in a JAXB root element. The class is itself an ArrayList, so
 * it can be filled and read like any list.
 */
package com.jalvilia.rapiddeploy.service.deploy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * DeploymentRequests
 * <p/>
 * This container class was created to enable JAXB bindings for a list of
 * deployment requests.
 */
@XmlRootElement
@XmlSeeAlso({DeploymentRequest.class})
public class DeploymentRequests extends ArrayList<DeploymentRequest> {

    private static final long serialVersionUID = -1664882279070158431L;

    public DeploymentRequests() {
    }

    public DeploymentRequests(Collection<? extends DeploymentRequest> c) {
        super(c);
    }

    public DeploymentRequests(int initialCapacity) {
        super(initialCapacity);
    }

    // JAXB maps the list through this getter, so each item becomes a deploymentRequest element; it
    // returns this same object, so edits through it change the container.
    @XmlElement(name = "deploymentRequest")
    public List<DeploymentRequest> getDeploymentRequests() {
        return this;
    }
}
