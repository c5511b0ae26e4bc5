/*
 * Four REST authentication types, each holding a string label set by its constructor.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestAuthenticationType {
    BASIC("Basic"),
    SESSION("Session"),
    MICROFLOW("Microflow"),
    GUEST("Guest");

    private String stringValue;

    ModelRestAuthenticationType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns that label, e.g. "Guest" for GUEST.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
