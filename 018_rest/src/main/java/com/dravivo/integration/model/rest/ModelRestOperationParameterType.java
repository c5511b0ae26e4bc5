/*
 * Lists the two places a REST operation parameter can sit, each paired with a capitalised label.
 */
package com.dravivo.integration.model.rest;

public enum ModelRestOperationParameterType {

  PATH("Path"),
  QUERY("Query");

  private String stringValue;

  ModelRestOperationParameterType(String stringValue) {
    this.stringValue = stringValue;
  }

  /**
   * Returns the label set at declaration, so QUERY yields "Query" rather than name()'s "QUERY".
   */
  public String stringValue() {
    return this.stringValue;
  }

}
