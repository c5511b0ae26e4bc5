/*
 * Names the XML and JSON content kinds, each with a label such as "Json" read through
 * stringValue().
 */
package com.dravivo.integration.model.microflows;

public enum ModelContentType {

	XML("Xml"),
	JSON("Json");

	private String stringValue;

	private ModelContentType(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}

}
