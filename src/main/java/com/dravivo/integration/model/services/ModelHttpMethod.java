package com.dravivo.integration.model.services;

/**
 * The HTTP method of a published REST operation or of a request; stringValue() is the method's
 * name as the model writes it, in lower case.
 */
public enum ModelHttpMethod {
    GET("get"),
    POST("post"),
    PUT("put"),
    PATCH("patch"),
    DELETE("delete"),
    HEAD("head"),
    OPTIONS("options");

    private String stringValue;

    ModelHttpMethod(String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
