/*
 * Shared base for the simple message parts. evaluate evaluates every mapped expression into an
 * ordered argument map keyed by element path. Subclasses then call writeContents from render to
 * create the part element, write any xsi:type encodings and write each argument as element text.
 * The argument map is instance state, so the order evaluate then render is required.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dravivo.core.util.DataType;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.model.xmlschemas.ModelXmlPrimitiveType;
import com.dravivo.integration.webservices.WebserviceConstants;
import com.dravivo.integration.xml.XmlUtil;
import com.dravivo.languages.expressions.ExpressionException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;

public abstract class SimpleMessageRequestPart implements MessageRequestPart
{
	protected final Map<String, SimpleMessageExpression> partParameterMappings;
	/**
	 * A LinkedHashMap keeps the mappings' iteration order. A repeated evaluate overwrites the same
	 * keys instead of adding new ones.
	 */
	protected Map<String, Object> arguments = Maps.newLinkedHashMap();
	protected final String elementName;
	protected final String xsdType;

	public SimpleMessageRequestPart(Map<String, SimpleMessageExpression> partParameterMappings, String elementName, String xsdType)
	{
		this.partParameterMappings = partParameterMappings;
		this.elementName = elementName;
		this.xsdType = xsdType;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException
	{
		try {
			for (Entry<String, SimpleMessageExpression> entry : partParameterMappings.entrySet()){
				// If an expression fails partway, the entries evaluated before it stay in the map.
				arguments.put(entry.getKey(), entry.getValue().expression.evaluate(microflow.getContext(), microflow.getScopeVariables()));
			}
		}
		catch (ExpressionException e) {
			throw new WebserviceException("Client", "Could not evaluate message part", e);
		}
	}

	/**
	 * Left empty so that subclasses decide when writeContents is called.
	 */
	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
	}
	
	protected void writeContents(SOAPFactory factory, OMElement body, String elementName, Map<String, Object> arguments, Map<String, String> bodyPartEncodings)
			throws WebserviceException 
	{

		// Sanity check: make sure we can render, i.e. "evaluate" has been called first
		Preconditions.checkArgument(arguments.size() == partParameterMappings.size(), "Request part has not been evaluated yet.");

		// A new element is always created here, even when an element with this name already exists
		// under body. With no mappings, both sizes in the check above are zero and it passes.
		OMElement parameterEl = factory.createOMElement(XmlUtil.getQName(elementName), body);
		
		// Encodings are written on the new part element. Each key is a path resolved under it.
		for (Entry<String, String> entry : bodyPartEncodings.entrySet()) {
			writePartEncodings(factory, parameterEl, entry.getKey(), entry.getValue());
		}
		
		// Arguments are resolved by path against body, not against the new part element.
		for (Entry<String, Object> entry : arguments.entrySet()) {
			writeArguments(factory, body, entry.getKey(), entry.getValue());
		}
	}

	protected void writePartEncodings(SOAPFactory factory, OMElement body, String partEncodingName, String partEncodingType) {
		
		OMElement targetEl = XmlUtil.getElementByPath(partEncodingName, body, factory);
		QName xmltype = XmlUtil.getQName(partEncodingType);
		// Searches the namespaces in scope on the target element for the type's namespace URI.
		OMNamespace space = targetEl.findNamespace(xmltype.getNamespaceURI(), null);

		if (space != null) {
			// The two-argument QName constructor takes the namespace URI first. The prefix is
			// stored in that slot and is read back below through getNamespaceURI, giving a value
			// such as prefix:localName.
			xmltype = new QName(space.getPrefix(), xmltype.getLocalPart());
		}
		else {
			// If the namespace is not in scope, it is declared on the target element, and the
			// attribute value below uses the full namespace URI before the colon.
			targetEl.declareNamespace(xmltype.getNamespaceURI(), null);
		}

		targetEl.addAttribute(WebserviceConstants.xmlSchemaInstance.getNamespaceURI() + ":type", 
					xmltype.getNamespaceURI() + ":" + xmltype.getLocalPart(), null);
	}
	
	private void writeArguments(SOAPFactory factory, OMElement body, String path, Object argument)
			throws WebserviceException {
		SimpleMessageExpression simpleMessageExpression = partParameterMappings.get(path);
		// An optional null argument returns before the path lookup, so no element is created for
		// it.
		if (argument == null && simpleMessageExpression.isOptional) {
			return;
		}
		OMElement localEl = XmlUtil.getElementByPath(path, body, factory);
		if (argument == null){
			if (simpleMessageExpression.nillable){
				localEl.addAttribute("nil", "true", factory.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi"));
			}
			else if (!simpleMessageExpression.isOptional) {
				// This is reached only for a null argument that is neither optional nor nillable.
				throw new WebserviceException("Client", "Calling a webservice with a null parameter is not allowed ("+path+" = null)"); 
			}
		}
		else {
			String content = "";
			
			ModelXmlPrimitiveType xmlPrimitiveType = simpleMessageExpression.xmlPrimitiveType;
			
			// The declared primitive type chooses the format. DATETIME uses the full timestamp
			// pattern and DATE uses only the date, both in UTC. Either one casts the argument to
			// Date.
			if (xmlPrimitiveType == ModelXmlPrimitiveType.DATETIME){
				content = DataType.convertDate((Date) argument, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC");
			}else if (xmlPrimitiveType == ModelXmlPrimitiveType.DATE){
				content = DataType.convertDate((Date) argument, "yyyy-MM-dd", "UTC");
			}else{
				// all other primitive types are written as their string value
				content = String.valueOf(argument); 
				
			}
			
			localEl.setText(content);
		}
	}
		

	public String getElementName()
	{
		return elementName;
	}

}
