/*
 * Three OData versions, each tied to a string label.
 */
package com.dravivo.integration.model.rest;

public enum ModelODataVersion {
    ODATA2("OData2"),
    ODATA3("OData3"),
    ODATA4("OData4");

    private String stringValue;

    ModelODataVersion(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the label, e.g. "OData4" for ODATA4.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
