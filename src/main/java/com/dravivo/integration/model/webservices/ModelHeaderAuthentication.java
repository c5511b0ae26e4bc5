/*
 * Lists header authentication choices; each constant stores its label, so
 * USERNAMEPASSWORD.stringValue() returns "UsernamePassword" while name() stays uppercase.
 */
package com.dravivo.integration.model.webservices;

public enum ModelHeaderAuthentication {
	NONE("None"), USERNAMEPASSWORD("UsernamePassword"), CUSTOM("Custom");

	private String stringValue;

	private ModelHeaderAuthentication(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}

}
