/*
 * Holds two SOAP versions, each mapped to a label; SOAP12.stringValue() returns "Soap12".
 */
package com.dravivo.integration.model.webservices;

public enum ModelSoapVersion {
	SOAP11("Soap11"), SOAP12("Soap12");

	private String stringValue;

	private ModelSoapVersion(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}

}
