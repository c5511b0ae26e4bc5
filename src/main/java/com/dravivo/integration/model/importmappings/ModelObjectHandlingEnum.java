/*
 * Lists the object handling choices Create, Find and Custom, each keeping the display string
 * returned by stringValue().
 */
package com.dravivo.integration.model.importmappings;

public enum ModelObjectHandlingEnum {
    CREATE("Create"), FIND("Find"), CUSTOM("Custom");

    private String stringValue;

    private ModelObjectHandlingEnum(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
