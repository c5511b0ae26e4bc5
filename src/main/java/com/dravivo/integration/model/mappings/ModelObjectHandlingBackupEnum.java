/*
 * Gives three fallback choices for object handling; each constant keeps a mixed-case label that
 * stringValue() returns, e.g. ERROR gives "Error".
 */
package com.dravivo.integration.model.mappings;

public enum ModelObjectHandlingBackupEnum {
	CREATE("Create"),
	IGNORE("Ignore"),
	ERROR("Error");

	private String stringValue;

	private ModelObjectHandlingBackupEnum(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
};
