package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the dependencies arc view: a version and the versions it was deployed with.
 */
public class ArcNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> imports = new ArrayList<>();

    public ArcNode(String name) {
        this.name = name;
    }

    /**
     * Adds a dependency of this node, once.
     */
    public void add(String importName) {
        // Null is ignored and repeats are kept once, in first-insertion order. The contains check
        // is a linear scan.
        if (importName != null && !imports.contains(importName)) {
            imports.add(importName);
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getImports() {
        // Returns the live list, so changes made by callers bypass the duplicate check.
        return imports;
    }
}
