/*
 * Holds two ways to treat null values, each constant storing a CamelCase label that stringValue()
 * returns.
 */
package com.dravivo.integration.model.microflows;

public enum ModelNullValueOption {

	SENDASNIL("SendAsNil"), LEAVEOUTELEMENT("LeaveOutElement");

	private String stringValue;

	private ModelNullValueOption(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
}
