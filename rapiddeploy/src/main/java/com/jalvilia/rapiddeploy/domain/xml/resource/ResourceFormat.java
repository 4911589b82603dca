package com.jalvilia.rapiddeploy.domain.xml.resource;

/**
 * What a resource holds: plugin data for a cloud provider or a transport, a data dictionary, or library files.
 */
public enum ResourceFormat {
    /**
     * JAXB writes the constant name to the file, so renaming a constant breaks existing files. The
     * label is only for display.
     */
    CloudProvider("Cloud Provider"), Dictionary("Data Dictionary"), Library("Library"), Transport("Transport");

    private final String label;

    ResourceFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
