/*
 * A body message part whose type encodings are supplied per element path through its constructor.
 * Rendering delegates to the shared writeContents of the base class.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.WebserviceException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class SimpleBodyPart extends SimpleMessageRequestPart
{
	private final Map<String, String> bodyPartEncodings;

	public SimpleBodyPart(LinkedHashMap<String, SimpleMessageExpression> partParameterMappings, String elementName, LinkedHashMap<String, String> bodyPartEncodings)
	{
		// No single XSD type is passed to the base class, because body parts carry their encodings
		// in the separate map.
		super(partParameterMappings, elementName, null);

		this.bodyPartEncodings = bodyPartEncodings;
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		// The base render does nothing. The content is written by writeContents, using arguments
		// filled during evaluate.
		super.render(factory, body);
		writeContents(factory, body, elementName, arguments, bodyPartEncodings);
	}
	
	public Map<String, String> getBodyPartEncodings(){
		return bodyPartEncodings;
	}
}
