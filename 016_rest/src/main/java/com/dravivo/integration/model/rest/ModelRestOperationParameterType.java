/*
 * Enumerates four operation parameter kinds, each paired with a fixed, capitalized text label.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestOperationParameterType {
	PATH("Path"), QUERY("Query"), BODY("Body"), HEADER("Header");

	private String stringValue;

	private ModelRestOperationParameterType(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Returns the label, e.g. "Query" for QUERY.
	 */
	public String stringValue() {
		return this.stringValue;
	}
}
