package com.dravivo.integration.model.rest;

/**
 * The OData version a published OData service speaks.
 */
public enum ModelPublishedODataVersion {
    ODATA3("OData3"),
    ODATA4("OData4");

    private String stringValue;

    ModelPublishedODataVersion(String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
