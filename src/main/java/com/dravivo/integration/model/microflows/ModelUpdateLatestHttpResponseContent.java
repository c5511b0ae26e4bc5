/*
 * Four constants, each holding a fixed string that stringValue returns exactly as the constructor
 * stored it.
 */
package com.dravivo.integration.model.microflows;

public enum ModelUpdateLatestHttpResponseContent {

	ALWAYS ("Always"),
	ONSUCCESS ("OnSuccess"),
	ONERROR ("OnError"),
	NEVER ("Never");

	private String stringValue;

	ModelUpdateLatestHttpResponseContent(String stringValue) {
		this.stringValue = stringValue;
	}

	public String stringValue() {
		return stringValue;
	}

}
