package com.jalvilia.rapiddeploy.plugins.dictionary.local;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * The fields of the local data dictionary stand-in plugin (its ui-plugin.xml), kept as the resource's file.
 */
@XmlRootElement(name = "localDataDictionary")
@XmlAccessorType(XmlAccessType.FIELD)
public class LocalDataDictionaryData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the data dictionary file of this machine (a folder stands for its data-dictionary.xml); ${VARIABLE}s are replaced */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
