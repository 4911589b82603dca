package com.jalvilia.rapiddeploy.domain.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Restricts the report charts to the projects of some project groups and to some environment types.
 */
public class ChartFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> projectGroupNames = new ArrayList<>();
    private List<String> envTypeNames = new ArrayList<>();

    /**
     * @return true when the filter restricts nothing
     */
    public boolean isEmpty() {
        // A null list counts as empty, since the setters accept null.
        return (projectGroupNames == null || projectGroupNames.isEmpty())
                && (envTypeNames == null || envTypeNames.isEmpty());
    }

    public List<String> getProjectGroupNames() {
        return projectGroupNames;
    }

    public void setProjectGroupNames(List<String> projectGroupNames) {
        this.projectGroupNames = projectGroupNames;
    }

    public List<String> getEnvTypeNames() {
        return envTypeNames;
    }

    public void setEnvTypeNames(List<String> envTypeNames) {
        this.envTypeNames = envTypeNames;
    }
}
