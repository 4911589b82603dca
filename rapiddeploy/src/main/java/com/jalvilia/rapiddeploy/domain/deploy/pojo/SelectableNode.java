package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

/**
 * A node of a target tree (server / installation / application) as read from a project's
 * data dictionary or selected for a deployment. The tree is runtime only.
 */
@MappedSuperclass
public abstract class SelectableNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are transient, so the tree is never stored by the persistent subclasses.
     */
    @Transient
    private String selectableNodeName;

    @Transient
    private SelectableNode parent;

    /**
     * Null until the first addChild, so getChildren may return null.
     */
    @Transient
    private List<SelectableNode> children;

    protected SelectableNode() {
    }

    protected SelectableNode(String selectableNodeName, SelectableNode parent) {
        this.selectableNodeName = selectableNodeName;
        this.parent = parent;
    }

    public String getSelectableNodeName() {
        return selectableNodeName;
    }

    public void setSelectableNodeName(String selectableNodeName) {
        this.selectableNodeName = selectableNodeName;
    }

    public SelectableNode getParent() {
        return parent;
    }

    public void setParent(SelectableNode parent) {
        this.parent = parent;
    }

    public List<SelectableNode> getChildren() {
        return children;
    }

    /**
     * Adds a child node, unless a child of the same name is there already.
     *
     * @return the child now under this node: the given one, or the one already there
     */
    @SuppressWarnings("unchecked")
    public <T extends SelectableNode> T addChild(T child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        for (SelectableNode existing : children) {
            // Only a child of the same class and the same non-null name counts as a duplicate. A
            // child with a null name is always added, and a node of another class with the same
            // name stays separate.
            if (existing.getClass().equals(child.getClass()) && existing.getSelectableNodeName() != null
                    && existing.getSelectableNodeName().equals(child.getSelectableNodeName())) {
                // The existing node has the same class as the child, so the cast holds.
                return (T) existing;
            }
        }
        // The parent is set only when the child is really added. When an existing node is
        // returned, the given child stays without a parent.
        child.setParent(this);
        children.add(child);
        return child;
    }

    /**
     * @return the dotted path of the node from the root, e.g. server.installation.application
     */
    public String getIdentifier() {
        // For example, application "app" under installation "inst" under server "srv" gives
        // "srv.inst.app". A null name prints as "null".
        return parent == null ? getSelectableNodeName() : parent.getIdentifier() + "." + getSelectableNodeName();
    }
}
