package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the hierarchy views (projects, servers, environments, targets, versions):
 * a short label, a description (the full name, or the deployment details on leaves)
 * and its children.
 */
public class ViewNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private boolean leaf;
    private boolean selectable;
    /**
     * Kept in insertion order. getChildren hands out this same list, so nodes added through it
     * count as children too.
     */
    private final List<ViewNode> children = new ArrayList<>();

    public ViewNode() {
    }

    public ViewNode(String name, String description) {
        this(name, description, false, false);
    }

    public ViewNode(String name, String description, boolean leaf, boolean selectable) {
        this.name = name;
        this.description = description;
        this.leaf = leaf;
        this.selectable = selectable;
    }

    public void add(ViewNode child) {
        children.add(child);
    }

    /**
     * @param key the full name (description) or the label of a child
     * @return the direct child known by that key, or null
     */
    public ViewNode getChild(String key) {
        // A null key finds nothing, even a child whose name or description is null.
        if (key == null) {
            return null;
        }
        // All full names are searched before any label, so a label never shadows another child's
        // full name. On duplicates the first child wins.
        for (ViewNode child : children) {
            if (key.equals(child.getDescription())) {
                return child;
            }
        }
        for (ViewNode child : children) {
            if (key.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public List<ViewNode> getChildren() {
        return children;
    }
}
