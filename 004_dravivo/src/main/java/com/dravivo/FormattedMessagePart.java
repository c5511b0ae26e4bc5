/*
 * Message part built from a text template: prepare evaluates the argument expressions and formats
 * them into the template, and write parses the result as XML and moves its elements into the body.
 * write throws until prepare has produced text.
 */
package com.dravivo;

import com.dravivo.integration.WebserviceException;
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

public class FormattedMessagePart implements MessagePart
{
	private final String format;
	private final List<MxExpression> arguments;
	private String formatted;
	/**
	 * When set, an empty formatted result removes the body element instead of adding nothing to
	 * it.
	 */
	private final boolean discardIfEmpty;

	public FormattedMessagePart(String format, List<MxExpression> arguments, boolean discardIfEmpty) {
		this.format = format;
		this.arguments = arguments;
		this.discardIfEmpty = discardIfEmpty;
	}

	public void prepare(RequestContext ctx, Microflow m)
			throws WebserviceException {

		Object[] values = MicroflowUtil
				.translateMicroflowExpressionListToEvaluatedValueArray(m,
						arguments);
		formatted = MicroflowUtil.formatMessage(format, values);
	}

	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException {
		if (formatted == null) {
			throw new DravivoRuntimeException(
					"Requestpart hasn't been evaluated yet");
		}

		try {
			if (discardIfEmpty && "".equals(formatted)) {
				body.discard();
			} else {
				// parse the formatted text as XML and move its elements into the body
				Iterator children = AXIOMUtil.stringToOM(
						"<dummy>" + formatted + "</dummy>").getChildElements();
				// Wrapping in a dummy root lets the template hold several top-level elements; only
				// element children are moved, so text between them is dropped.
				while (children.hasNext()) {
					OMElement e = (OMElement) children.next();
					// remove from the dummy parent before adding
					children.remove();
					body.addChild(e);
				}
			}
		} catch (OMException e) {
			// Malformed XML in the formatted text surfaces as a client fault.
			throw new WebserviceException("Client",
					"Error rendering custom message part", e);
		} catch (XMLStreamException e) {
			throw new WebserviceException("Client",
					"Error rendering custom message part", e);
		}
	}

	public String getFormat() {
		return format;
	}
}
