/*
 * Groups message parts under one named element: prepare forwards to each part in list order, and
 * write creates the container and lets each part write itself.
 */
package com.dravivo;

import com.dravivo.integration.WebserviceException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class CompositeMessagePart implements MessagePart
{
	protected final List<AbstractMessagePart> parts;

	protected final String name;


	public CompositeMessagePart(List<AbstractMessagePart> parts, String name) {
		this.parts = parts;
		this.name = name;
	}

	public void prepare(RequestContext ctx, Microflow m)
			throws WebserviceException {
		for (MessagePart p : parts) {
			p.prepare(ctx, m);
		}
	}

	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException {
		OMElement container = QNameParser.addChildElement(name, body,
				factory);
		for (MessagePart p : parts) {
			// A DomainObjectMessagePart not marked optional is written beside the container,
			// directly under body; every other part goes inside the container.
			if (p instanceof DomainObjectMessagePart && !((DomainObjectMessagePart) p).optional) {
				p.write(factory, body);				
			} else {
				p.write(factory, container);
			}
		}
	}

	public String getName() {
		return name;
	}
}
