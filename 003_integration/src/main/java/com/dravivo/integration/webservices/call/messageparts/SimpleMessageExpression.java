/*
 * Bundles an expression with the null-handling flags and primitive XML type that control how its
 * value is written.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.languages.mxexpressions.MxExpression;

public class SimpleMessageExpression {
	public final MxExpression expression;
	public final boolean nillable;
	/**
	 * When optional is true, a null value produces no element, and this applies before nillable is
	 * checked.
	 */
	public final boolean isOptional;
	public final ModelXmlPrimitiveType xmlPrimitiveType;
	
	public SimpleMessageExpression(MxExpression expression, boolean nillable, boolean isOptional, ModelXmlPrimitiveType xmlPrimitiveType) {
		this.expression = expression;
		this.nillable = nillable;
		this.isOptional = isOptional;
		this.xmlPrimitiveType = xmlPrimitiveType;
	}
	
}
