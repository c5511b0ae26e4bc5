/*
 * Lists where a REST operation parameter is placed; stringValue() returns each constant's label,
 * e.g. QUERY gives "Query" while name() gives "QUERY".
 */
package com.dravivo.integration.model.rest;

public enum ModelRestOperationParameterType {
	PATH("Path"),
	QUERY("Query"),
	BODY("Body");

	private String stringValue;

	private ModelRestOperationParameterType(String toString) {
		this.stringValue = toString;
	};

	public String stringValue() {
		return this.stringValue;
	}
	
}
