/*
 * Complex message part for encoded bindings, taking its part name and schema type from an optional
 * encoding; a null encoding leaves both unset.
 */
package com.dravivo;

import com.google.common.collect.Maps;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelPartEncoding;

import java.util.LinkedHashMap;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class EncodedMessagePart extends AbstractComplexMessagePart
{
	private final String partName;
	private final String partXsdType;

	public EncodedMessagePart(LinkedHashMap<String, ElementSpec> specs,
			String name, ModelPartEncoding encoding) {
		super(specs, name, encoding == null ? null : encoding.getPartXsdType());
		partName = encoding == null ? null : encoding.getPartName();
		partXsdType = encoding == null ? null : encoding.getPartXsdType();
	}

	@Override
	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException
	{
		super.write(factory, body);
		// values stays empty when there are no specs or prepare has not run, and then the body
		// element itself is discarded instead of written.
		if (values.size() > 0) {
			LinkedHashMap<String, String> attributes = Maps.newLinkedHashMap();
			// The container gets a typed child only when both the name and the type are known.
			if (name != null && xsdType != null) {
				attributes.put(name, xsdType);
			}
			writeChildren(factory, body, name, values, attributes);
		} else {
			body.discard();
		}
	}

	public String getPartName() {
		return partName;
	}

	public String getPartXsdType() {
		return partXsdType;
	}
}
