package com.dravivo.integration.model.services;

public enum ModelHttpMethod {
    GET("Get"),
    HEAD("Head"),
    POST("Post"),
    PUT("Put"),
    PATCH("Patch"),
    DELETE("Delete"),
    OPTIONS("Options");

    private String stringValue;

    ModelHttpMethod(String stringValue) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
