/*
 * Defines two OData versions, each carrying a fixed label that stringValue returns.
 */
package com.dravivo.integration.model.rest;

public enum ModelODataVersion {
    ODATA3 ("OData3"),
    ODATA4 ("OData4");

    private String stringValue;

    ModelODataVersion(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the constructor label, for example "OData4" for ODATA4.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
