/*
 * Enumerates three authentication kinds, each paired with a fixed, capitalized text label.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestAuthenticationType {
	BASIC("Basic"), SESSION("Session"), MICROFLOW("Microflow");

	private String stringValue;

	private ModelRestAuthenticationType(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Returns the label, e.g. "Basic" for BASIC.
	 */
	public String stringValue() {
		return this.stringValue;
	}
}
