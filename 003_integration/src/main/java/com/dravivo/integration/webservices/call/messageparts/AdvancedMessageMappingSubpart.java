/*
 * Writes one evaluated expression value as the text of an element in a SOAP request. The value is
 * computed and stored by evaluate, then render reads it, so evaluate must run first on the same
 * instance. Null values are either skipped, marked as nil or rejected, depending on the optional
 * and nillable flags.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.core.util.DataType;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.xml.XmlUtil;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.Date;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class AdvancedMessageMappingSubpart extends AdvancedMessageSubpart
{
	protected final MxExpression expression;
	protected final String elementName;
	/**
	 * Holds the value from the last evaluate call. It stays null until then, and render treats
	 * that the same as an evaluated null.
	 */
	private Object result;
	private final boolean nillable;
	private final boolean isOptional;

	public AdvancedMessageMappingSubpart(MxExpression expression, String elementName, boolean nillable, boolean isOptional)
	{
		this.expression = expression;
		this.elementName = elementName;
		this.nillable = nillable;
		this.isOptional = isOptional;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException
	{
		try
		{
			// The expression is evaluated against the microflow's context and its current scope
			// variables.
			result = expression.evaluate(microflow.getContext(), microflow.getScopeVariables());
		}
		catch (MicroflowException e)
		{
			throw new WebserviceException("Client", "Could not evaluate message part", e);
		}
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		// An optional null value is checked before the path lookup, so no element is created for
		// it at all.
		if (result == null && isOptional)
			return;
		
		// The element at this path is found under the given element, or created there.
		OMElement localEl = XmlUtil.getElementByPath(elementName, body, factory);

		if (result == null){
			if (nillable) {
				localEl.addAttribute("nil", "true", factory.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi"));
			} else {
				throw new WebserviceException("Client", "Calling a webservice with a null parameter is not allowed ("+elementName+" = null)"); 
			}
		} else {
			String content = "";
			// A Date is formatted with the ISO-style pattern in UTC. Any other value uses
			// String.valueOf, so a Boolean is written as true or false.
			if (result instanceof Date)
				content = DataType.convertDate((Date) result, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
			else
				content = String.valueOf(result);

			localEl.setText(content);
		}

	}

}
