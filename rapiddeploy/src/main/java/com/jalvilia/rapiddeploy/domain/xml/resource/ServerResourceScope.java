/*
 * Holds one server display name as a value whose equality and hash come from that name alone, so
 * sets and contains checks treat two scopes naming the same server as one entry; two null names
 * are equal.
 */
package com.jalvilia.rapiddeploy.domain.xml.resource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference from a resource to a server (by display name) that uses it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerResourceScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverName;

    /**
     * No-argument constructor kept package-private for JAXB, which fills serverName through field
     * access.
     */
    ServerResourceScope() {
    }

    public ServerResourceScope(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServerResourceScope && Objects.equals(serverName, ((ServerResourceScope) obj).serverName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serverName);
    }
}
