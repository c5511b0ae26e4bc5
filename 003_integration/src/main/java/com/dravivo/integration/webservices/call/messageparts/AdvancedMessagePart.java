/*
 * Groups a list of subparts under one target element of a SOAP message. evaluate runs each subpart
 * in list order, and render then renders each one in the same order. Most subparts render under
 * the element at elementName, but an XML subpart that is not a header gets the outer element
 * instead, because it finds its own parent path.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.xml.XmlUtil;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class AdvancedMessagePart implements MessageRequestPart
{
	protected final List<AdvancedMessageSubpart> parts;
	protected final String elementName;

	public AdvancedMessagePart(List<AdvancedMessageSubpart> parts, String elementName)
	{
		this.parts = parts;
		this.elementName = elementName;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException
	{
		// let every subpart evaluate itself
		for (MessageRequestPart p : parts) {
			// A failing subpart stops the loop, so the subparts after it keep their old state.
			p.evaluate(action, microflow);
		}
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		// The target element is found or created before the loop, even if no subpart ends up
		// writing into it.
		OMElement targetEl = XmlUtil.getElementByPath(elementName, body, factory);

		// Subparts are rendered in list order, so this order sets the order of their elements in
		// the output.
		for (MessageRequestPart p : parts) {

			// XML elements that will not end up as headers are rendered against the given element directly
			if (p instanceof AdvancedMessageXMLSubpart && !(((AdvancedMessageXMLSubpart) p).isHeader))
				p.render(factory, body);
			else
				p.render(factory, targetEl);
		}
	}

	public String getElementName()
	{
		return elementName;
	}
}
