/*
 * Five REST operation parameter types, each tied to a fixed string label.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestOperationParameterType {
    PATH("Path"),
    QUERY("Query"),
    BODY("Body"),
    HEADER("Header"),
    FORM("Form");

    private String stringValue;

    ModelRestOperationParameterType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns that label, e.g. "Header" for HEADER.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
