/*
 * Message part whose container element gets one typed child per attribute entry, in the map's
 * insertion order, followed by the evaluated values; it carries no part-level schema type.
 */
package com.dravivo;

import com.dravivo.integration.WebserviceException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class AttributedMessagePart extends AbstractComplexMessagePart
{
	private final Map<String, String> attributes;

	public AttributedMessagePart(LinkedHashMap<String, ElementSpec> specs,
			String name, LinkedHashMap<String, String> attributes)
	{
		super(specs, name, null);
		this.attributes = attributes;
	}

	@Override
	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException
	{
		// The parent write does nothing; with non-empty specs, prepare must have run or
		// writeChildren's count check fails.
		super.write(factory, body);
		writeChildren(factory, body, name, values, attributes);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

}
