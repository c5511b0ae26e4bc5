/*
 * Enumerates three proxy settings, each with a fixed string label.
 */
package com.dravivo.integration.model.microflows;

public enum ModelRequestProxyType {
    DEFAULTPROXY("DefaultProxy"),
    OVERRIDE("Override"),
    NOPROXY("NoProxy");

    private String stringValue;

    ModelRequestProxyType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Gives back the constant's label, e.g. "NoProxy" for NOPROXY.
     */
    public String stringValue() {
        return this.stringValue;
    }
}
