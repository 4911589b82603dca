package com.jalvilia.rapiddeploy.plugins.artifact.local;

import java.io.Serializable;

/**
 * The fields of the local artifact repository stand-in plugin (its ui-plugin.xml).
 */
public class LocalArtifactRepositoryData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the folder that holds one folder of packages per project; ${VARIABLE}s are replaced */
    private String repositoryDirectory;

    /** the folder that holds one folder of promoted packages per project; ${VARIABLE}s are replaced */
    private String promotionDirectory;

    public String getRepositoryDirectory() {
        return repositoryDirectory;
    }

    public String getPromotionDirectory() {
        return promotionDirectory;
    }
}
