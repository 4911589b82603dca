package com.jalvilia.rapiddeploy.domain.xml.blueprint;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Marks a project or job plan imported from a blueprint file, with the checksum of that file.
 */
@XmlRootElement(name = "blueprintData")
@XmlAccessorType(XmlAccessType.FIELD)
public class BlueprintData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Checksum of the blueprint file the item was imported from; null until set, and no format is
     * checked here.
     */
    private String checksum;

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
