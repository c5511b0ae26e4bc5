/*
 * Lists the fallback choices Create, Ignore and Error, each keeping the display string returned by
 * stringValue().
 */
package com.dravivo.integration.model.importmappings;

public enum ModelObjectHandlingBackupEnum {
    CREATE("Create"), IGNORE("Ignore"), ERROR("Error");

    private String stringValue;

    private ModelObjectHandlingBackupEnum(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
