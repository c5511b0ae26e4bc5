/*
 * Lists four object handling choices; stringValue() returns the label set in the constructor, such
 * as "Find" for FIND.
 */
package com.dravivo.integration.model.mappings;

public enum ModelObjectHandlingEnum {
	PARAMETER("Parameter"),
	CREATE("Create"),
	FIND("Find"),
	CUSTOM("Custom");

	private String stringValue;

	private ModelObjectHandlingEnum(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
};
