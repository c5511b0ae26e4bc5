/*
 * Holds two error result handling choices; stringValue() gives each one's label, e.g. HTTPRESPONSE
 * yields "HttpResponse".
 */
package com.dravivo.integration.model.microflows;

public enum ModelErrorResultHandlingType {
	HTTPRESPONSE("HttpResponse"),
	NONE("None");

	private String stringValue;

	private ModelErrorResultHandlingType(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}

}
