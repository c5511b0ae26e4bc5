/*
 * Three association navigation directions, each tied to a string label.
 */
package com.dravivo.integration.model.rest;

public enum ModelAssociationNavigability {
    BOTHDIRECTIONS("BothDirections"),
    PARENTTOCHILD("ParentToChild"),
    CHILDTOPARENT("ChildToParent");

    private String stringValue;

    ModelAssociationNavigability(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Yields the camel-case label, e.g. "ParentToChild" for PARENTTOCHILD.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
