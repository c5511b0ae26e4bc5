/*
 * Exports a microflow variable as XML through a named domain-to-XML mapping, as one subpart of
 * AdvancedMessagePart. evaluate captures the variable and the context, and render later exports
 * them with XMLExporter. The isHeader flag is read by AdvancedMessagePart to choose which element
 * this subpart receives.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.integration.Integration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.xml.XmlUtil;
import com.dravivo.integration.xmlexporter.XMLExporter;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.commons.lang3.StringUtils;

public class AdvancedMessageXMLSubpart extends AdvancedMessageSubpart
{
	private final String microflowParameterName;
	protected final String xmlMappingName;

	/**
	 * These two fields are set by evaluate and read by render, so they stay null until evaluate
	 * has run.
	 */
	protected Object objectsToExport;
	protected IContext context;
	protected final boolean isHeader;
	private final ICore core;
	private final Integration integration;

	public AdvancedMessageXMLSubpart(Integration integration, ICore core, String microflowParameterName, String xmlMappingName, boolean isHeader)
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
		// The variable is looked up by its parameter name in the microflow's scope variables.
		objectsToExport = microflow.getScopeVariables().get(microflowParameterName);
		context = microflow.getContext();
	}

	@Override
	public void render(SOAPFactory factory, OMElement body) throws WebserviceException
	{
		try {
			// Only the first element of the mapping is read here. Its path decides where the
			// export is attached.
			ModelObjectMappingElement bte = (ModelObjectMappingElement) integration.getDomainToXMLMapping(xmlMappingName).getElements().get(0);
			
			// the parent path of the mapping's first element
			OMElement target = body;
			if (bte.getPath().contains("|")) {
				// The parent path is the part before the last "|". For example, a mapping path
				// "a|b|c" gives "a|b", which is then found or created under body.
				String elementName = StringUtils.substringBeforeLast(bte.getPath(), "|");
				target = XmlUtil.getElementByPath(elementName, body, factory);
			}
			
			XMLExporter exp = new XMLExporter(integration, core, context, factory);
			// With no "|" in the path, the export goes directly into the given element.
			exp.export(xmlMappingName, objectsToExport, target);
		}
		catch (CoreException e) {
			// The message embeds the String.valueOf form of the exported value.
			throw new WebserviceException("Client", "Error exporting variable '" + objectsToExport + "'", e);
		}
	}

}
