/*
 * Lists the header authentication choices None, UsernamePassword and Custom, each holding the
 * display string returned by stringValue().
 */
package com.dravivo.integration.model.integration;

public enum ModelHeaderAuthentication {
    NONE("None"), USERNAMEPASSWORD("UsernamePassword"), CUSTOM("Custom");

    private String stringValue;

    private ModelHeaderAuthentication(String enumName) {
        this.stringValue = enumName;
    }

    public String stringValue() {
        return stringValue;
    }
}
