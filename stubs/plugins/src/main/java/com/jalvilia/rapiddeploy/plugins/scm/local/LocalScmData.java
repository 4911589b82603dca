package com.jalvilia.rapiddeploy.plugins.scm.local;

import java.io.Serializable;

/**
 * The fields of the local SCM stand-in plugin (its ui-plugin.xml).
 */
public class LocalScmData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the folder that holds one folder of files per project; ${VARIABLE}s are replaced */
    private String rootDirectory;

    public String getRootDirectory() {
        return rootDirectory;
    }
}
