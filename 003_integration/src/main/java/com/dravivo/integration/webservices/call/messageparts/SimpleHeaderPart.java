/*
 * A header message part. It writes its evaluated arguments under a header element typed by an
 * optional encoding, or removes the header element when there is nothing to write.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.google.common.collect.Maps;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.model.webservices.ModelPartEncoding;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class SimpleHeaderPart extends SimpleMessageRequestPart
{
	private final String headerPartName;
	private final String headerXsdType;

	public SimpleHeaderPart(LinkedHashMap<String, SimpleMessageExpression> partParameterMappings, String elementName, ModelPartEncoding headerEncoding)
	{
		// A null encoding leaves the XSD type, the part name and the stored type all null.
		super(partParameterMappings, elementName, headerEncoding == null ? null : headerEncoding.getPartXsdType());
		this.headerPartName = headerEncoding == null ? null : headerEncoding.getPartName();
		this.headerXsdType = headerEncoding == null ? null : headerEncoding.getPartXsdType();
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		super.render(factory, body);
		
		// The arguments are empty when there are no mappings or evaluate has not run. In both
		// cases the header element is discarded.
		if (arguments.size() > 0){
			
			Map<String, String> bodyPartEncodings = Maps.newLinkedHashMap();
			// The type encoding is added only when both the element name and the XSD type are
			// known. Otherwise the map stays empty and no type attribute is written.
			if (elementName != null && xsdType != null) {
				bodyPartEncodings.put(elementName, xsdType);
			}
				
			writeContents(factory, body, elementName, arguments, bodyPartEncodings);
		}else{
			// Remove the empty SOAP header element
			body.discard();
		}
	}

	public String getHeaderEncodingName() {
		return headerPartName;
	}
	
	public String getXSDType(){
		return headerXsdType;
	}
}
