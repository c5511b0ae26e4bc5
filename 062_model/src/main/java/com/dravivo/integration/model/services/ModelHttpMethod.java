package com.dravivo.integration.model.services;

/**
 * The HTTP methods of REST operations, as the model writes them.
 */
public enum ModelHttpMethod {
	GET("Get"),
	POST("Post"),
	PUT("Put"),
	PATCH("Patch"),
	DELETE("Delete"),
	HEAD("Head"),
	OPTIONS("Options");

	private String stringValue;

	private ModelHttpMethod(String toString) {
		stringValue = toString;
	}

	public String stringValue() {
		return stringValue;
	}
};
