/*
 * Builds a message part from a text template whose placeholders are filled with evaluated
 * microflow expressions. The template is parsed as XML, and its top-level elements are appended to
 * the given element. evaluate must run before render, because render throws while the formatted
 * text is still null. For a header, an empty result removes the header element instead.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.languages.mxexpressions.MxExpression;
import com.dravivo.modules.microflowengine.MicroflowUtil;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPFactory;

public class CustomMessageRequestPart implements MessageRequestPart
{
	private final String text;
	private final List<MxExpression> soapExpressions;
	/**
	 * Null until evaluate runs. render uses that null to detect an unevaluated part.
	 */
	private String evaluatedResult;
	private final boolean isHeader;

	public CustomMessageRequestPart(String text, List<MxExpression> soapExpressions, boolean isHeader)
	{
		this.text = text;
		this.soapExpressions = soapExpressions;
		this.isHeader = isHeader;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException
	{
		// The expressions are evaluated in list order to supply the values used to fill the
		// template.
		Object[] parsedText = MicroflowUtil.translateMicroflowExpressionListToEvaluatedValueArray(microflow, soapExpressions);
		
		evaluatedResult = MicroflowUtil.formatMessage(text, parsedText);
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		if (evaluatedResult == null)
			throw new DravivoRuntimeException("Requestpart hasn't been evaluated yet");

		try {
			// An empty header result discards the given element itself, which removes it from its
			// parent tree.
			if (isHeader && "".equals(evaluatedResult)) {
				body.discard();
			}
			else {
				// wrap the text in a dummy root so it may contain several elements
				OMElement dummy = AXIOMUtil.stringToOM("<dummy>" + evaluatedResult + "</dummy>");
				// Only element children are moved. Text that sits directly between the top-level
				// elements is not copied.
				for (Iterator iter = dummy.getChildElements(); iter.hasNext(); ) {
					OMElement el = (OMElement) iter.next();
					// Each element is detached from the dummy through the iterator before it is
					// added to body, which keeps the iteration valid while the element moves.
					iter.remove();
					body.addChild(el);
				}
			}
		}
		catch (OMException e) {
			throw new WebserviceException("Client", "Error rendering custom message part", e);
		}
		catch (XMLStreamException e) {
			throw new WebserviceException("Client", "Error rendering custom message part", e);
		}
	}

	public String getText()
	{
		return text;
	}

}
