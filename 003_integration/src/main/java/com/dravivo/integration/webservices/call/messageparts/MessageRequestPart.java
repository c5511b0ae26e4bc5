package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Describes a part of a webservice message execution
 * 
 */
public interface MessageRequestPart
{

	/**
	 * Evaluate microflow parameters
	 * 
	 * @param action
	 * @param microflow
	 * @throws WebserviceException
	 */
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException;

	/**
	 * Render the message to xml
	 * 
	 * @param factory
	 * @param body
	 * @throws WebserviceException
	 */
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException;
}
