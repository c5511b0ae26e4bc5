/*
 * Contract for one part of a SOAP request, used in two operations: evaluate against the calling
 * web-service action and its microflow, and render into an Axiom element using a SOAP factory.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.model.integration.ModelNullValueOption;
import com.dravivo.modules.microflowengine.microflow.Microflow;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public interface IMessageRequestPart {
	public void evaluate(CallWebServiceAction caller, Microflow context) throws WebserviceException;
	/**
	 * Both operations report failure through the checked WebserviceException; rendering also
	 * receives a null-value option.
	 */
	public void render(SOAPFactory soaps, OMElement targetPart, ModelNullValueOption nullValueOption) throws WebserviceException;
}
