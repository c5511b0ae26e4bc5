/*
 * Enumerates XML primitive types, each holding the display string given to its private constructor
 * and returned unchanged by stringValue().
 */
package com.dravivo.integration.model.xmlschemas;

public enum ModelXmlPrimitiveType {
    UNKNOWN("Unknown"), BOOLEAN("Boolean"), DATE("Date"), TIME("Time"), DATETIME("DateTime"), DECIMAL(
            "Decimal"), FLOAT("Float"), INTEGER("Integer"), BINARY("Binary"), STRING(
            "String"), ANYTYPE("AnyType");

    private String stringValue;

    private ModelXmlPrimitiveType(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
