package com.jalvilia.rapiddeploy.plugins.resource.local;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * The fields of the local library file stand-in plugin (its ui-plugin.xml), kept as the resource's file.
 */
@XmlRootElement(name = "localLibraryFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class LocalLibraryFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the file or folder of this machine that the resource carries; ${VARIABLE}s are replaced */
    private String contentPath;

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }
}
