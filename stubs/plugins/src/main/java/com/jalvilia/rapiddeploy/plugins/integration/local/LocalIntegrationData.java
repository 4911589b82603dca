package com.jalvilia.rapiddeploy.plugins.integration.local;

import java.io.Serializable;

/**
 * The fields of the local integration stand-in plugin (its ui-plugin.xml).
 */
public class LocalIntegrationData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the address of the outside tool; ${VARIABLE}s are replaced */
    private String url;

    public String getUrl() {
        return url;
    }
}
