/*
 * Evaluates one expression against a microflow and writes its result as a single named element.
 * prepare stores the value and write renders whatever was last stored, which is null before the
 * first prepare.
 */
package com.dravivo;

import com.dravivo.core.util.DataType;
import com.dravivo.integration.WebserviceException;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.Date;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class ExpressionMessagePart extends AbstractMessagePart
{
	protected final MxExpression expression;

	protected final String name;
	private final boolean nillable;
	private final boolean skipIfNull;

	private Object value;

	public ExpressionMessagePart(MxExpression expression, String name,
			boolean nillable, boolean skipIfNull) {
		this.expression = expression;
		this.name = name;
		this.nillable = nillable;
		this.skipIfNull = skipIfNull;
	}

	public void prepare(RequestContext ctx, Microflow m)
			throws WebserviceException {
		try {
			value = expression.evaluate(m.getContext(),
					m.getScopeVariables());
		} catch (MicroflowException e) {
			throw new WebserviceException("Client",
					"Could not evaluate message part", e);
		}
	}

	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException {
		// check if the part is interesting
		if (value == null && skipIfNull) {
			return;
		}

		// create the element
		OMElement e = QNameParser.addChildElement(name, body,
				factory);

		if (value == null) {
			// A null that is not skipped becomes xsi:nil="true" when nillable, and otherwise fails
			// the call with a client fault.
			if (nillable) {
				e.addAttribute("nil", "true", factory.createOMNamespace(
						"http://www.w3.org/2001/XMLSchema-instance", "xsi"));
			} else {
				throw new WebserviceException("Client",
						"Calling a webservice with a null parameter is not allowed (" + name + " = null)");
			}
		} else {
			String txt = "";
			// Any Date is written as a UTC timestamp with milliseconds and a literal Z, whatever
			// the target schema type; other values use String.valueOf.
			if (value instanceof Date) {
				txt = DataType.convertDate((Date) value,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
			} else {
				txt = String.valueOf(value);
			}
			e.setText(txt);
		}
	}


}
