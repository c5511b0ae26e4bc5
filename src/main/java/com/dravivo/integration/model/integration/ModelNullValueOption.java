/*
 * Lists the two null value options, SendAsNil and LeaveOutElement, each holding the display string
 * that stringValue() returns.
 */
package com.dravivo.integration.model.integration;

public enum ModelNullValueOption {
    SENDASNIL("SendAsNil"), LEAVEOUTELEMENT("LeaveOutElement");

    private String stringValue;

    private ModelNullValueOption(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
