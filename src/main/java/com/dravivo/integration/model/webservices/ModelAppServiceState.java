/*
 * Lists the states an app service can be in, each paired with a label, e.g. CONSUMABLE returns
 * "Consumable" from stringValue().
 */
package com.dravivo.integration.model.webservices;

public enum ModelAppServiceState {
	DRAFT("Draft"),
	CONSUMABLE("Consumable"),
	DEPRECATED("Deprecated");

	private String stringValue;

	private ModelAppServiceState(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}

}
