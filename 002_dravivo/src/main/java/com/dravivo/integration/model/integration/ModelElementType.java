/*
 * Fixed set of model element kinds, each carrying a display string that stringValue() returns,
 * such as "Choice" for CHOICE.
 */
package com.dravivo.integration.model.integration;

public enum ModelElementType {
    INHERITANCE("Inheritance"),
    CHOICE("Choice"),
    OBJECT("Object"),
    VALUE("Value"),
    UNDEFINED("Undefined"),
    SEQUENCE("Sequence"),
    ALL("All");

    private String stringValue = null;

    private ModelElementType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return stringValue;
    }
}
