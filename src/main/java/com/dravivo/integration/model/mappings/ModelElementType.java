/*
 * Enumerates the kinds of mapping element, each constant carrying a mixed-case label that
 * stringValue() returns.
 */
package com.dravivo.integration.model.mappings;

public enum ModelElementType {
	UNDEFINED("Undefined"),
	INHERITANCE("Inheritance"),
	CHOICE("Choice"),
	OBJECT("Object"),
	VALUE("Value"),
	SEQUENCE("Sequence"),
	ALL("All"),
	ARRAY("Array"),
	WRAPPER("Wrapper");

	private String stringValue;

	/**
	 * Here each label differs from name() only in case, e.g. INHERITANCE stores "Inheritance".
	 */
	private ModelElementType(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
};
