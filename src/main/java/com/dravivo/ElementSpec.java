/*
 * Immutable description of one child element: the expression that produces its value, whether a
 * null must still be written, whether a null may be sent as nil, and the schema type that selects
 * date formatting.
 */
package com.dravivo;

import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.languages.mxexpressions.MxExpression;

public class ElementSpec
{
	public final MxExpression expression;
	public final boolean required;
	public final boolean nillable;
	public final ModelXmlPrimitiveType type;

	public ElementSpec(MxExpression expression, boolean required,
			boolean nillable, ModelXmlPrimitiveType type) {
		this.expression = expression;
		this.required = required;
		this.nillable = nillable;
		this.type = type;
	}

}
