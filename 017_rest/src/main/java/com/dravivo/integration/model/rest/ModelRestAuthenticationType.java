/*
 * Lists the REST authentication modes, each paired with a fixed text label.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestAuthenticationType {

    BASIC("Basic"),
    NONE("None");

    private String stringValue;

    private ModelRestAuthenticationType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the label set in the constructor, e.g. "Basic" for BASIC.
     */
    public String stringValue() {
        return stringValue;
    }

}
