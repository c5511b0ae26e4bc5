/*
 * Contract for one piece of a SOAP request: prepare evaluates it against a microflow, and write
 * then adds its XML under the given body element.
 */
package com.dravivo;

import com.dravivo.integration.WebserviceException;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public interface MessagePart
{
	public void prepare(RequestContext ctx, Microflow m)
	throws WebserviceException;

	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException;
}
