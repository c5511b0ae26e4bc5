/*
 * Three constants, each paired with a fixed string that stringValue returns exactly as set.
 */
package com.dravivo.integration.model.mappings;

public enum ModelObjectHandlingEnum {

	CREATE ("Create"),
	FIND ("Find"),
	CUSTOM ("Custom");

	private String stringValue;

	ModelObjectHandlingEnum(String stringValue) {
		this.stringValue = stringValue;
	}

	public String stringValue() {
		return stringValue;
	}

}
