/*
 * Captures a microflow variable and its context in evaluate, then exports that variable with
 * XMLExporter directly into the element passed to render. The two calls share state through
 * fields, so evaluate has to come first. Export failures are wrapped as client-side
 * WebserviceExceptions.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.integration.Integration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.xmlexporter.XMLExporter;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Applies an XML mapping to a single parameter of the microflow
 */
public class MappingRequestPart implements MessageRequestPart
{
	private final String microflowParameterName;
	protected final String xmlMappingName;

	protected Object objectsToExport;
	protected IContext context;
	protected final boolean isHeader;
	private final ICore core;
	private final Integration integration;

	public MappingRequestPart(Integration integration, ICore core, String microflowParameterName, String xmlMappingName, boolean isHeader)
	{
		this.integration = integration;
		this.core = core;
		this.microflowParameterName = microflowParameterName;
		this.xmlMappingName = xmlMappingName;
		this.isHeader = isHeader;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException
	{
		// Set here and read in render. If render runs without evaluate, the export receives null
		// for both the variable and the context.
		objectsToExport = microflow.getScopeVariables().get(microflowParameterName);
		context = microflow.getContext();
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		try {
			XMLExporter exp = new XMLExporter(integration, core, context, factory);
			// Unlike the XML subpart, no parent path is worked out from the mapping here. The
			// export attaches directly under body.
			exp.export(xmlMappingName, objectsToExport, body);
		}
		catch (CoreException e) {
			throw new WebserviceException("Client", "Error exporting variable '" + objectsToExport + "'", e);
		}
	}

}
