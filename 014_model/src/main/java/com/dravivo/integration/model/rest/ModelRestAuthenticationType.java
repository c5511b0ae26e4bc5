/*
 * Lists the two REST authentication kinds, each constant paired with a mixed-case label that
 * stringValue() returns.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestAuthenticationType {
	BASIC("Basic"),
	SESSION("Session");

	private String stringValue;

	private ModelRestAuthenticationType(String toString) {
		this.stringValue = toString;
	};

	public String stringValue() {
		return this.stringValue;
	}
}
