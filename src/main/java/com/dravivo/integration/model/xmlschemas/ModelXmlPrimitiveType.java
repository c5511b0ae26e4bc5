/*
 * Enumerates XML primitive types from UNKNOWN through ANYTYPE, each constant holding a mixed-case
 * label that stringValue() returns.
 */
package com.dravivo.integration.model.xmlschemas;

public enum ModelXmlPrimitiveType {
	UNKNOWN("Unknown"),
	BOOLEAN("Boolean"),
	DATE("Date"),
	TIME("Time"),
	DATETIME("DateTime"),
	DECIMAL("Decimal"),
	FLOAT("Float"),
	INTEGER("Integer"),
	LONG("Long"),
	BINARY("Binary"),
	STRING("String"),
	ANYTYPE("AnyType");

	private String stringValue;

	/**
	 * The stored label differs from name() in case, e.g. DATETIME keeps "DateTime" and ANYTYPE
	 * keeps "AnyType".
	 */
	private ModelXmlPrimitiveType(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
};
