/*
 * Lists element kinds such as Inheritance, Choice, Object, Value, Sequence and All, plus
 * Undefined, each returning its display string from stringValue().
 */
package com.dravivo.integration.model.integration;

public enum ModelElementType {
    UNDEFINED("Undefined"), INHERITANCE("Inheritance"), CHOICE("Choice"), OBJECT("Object"), VALUE(
            "Value"), SEQUENCE("Sequence"), ALL("All");

    private String stringValue;

    private ModelElementType(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
