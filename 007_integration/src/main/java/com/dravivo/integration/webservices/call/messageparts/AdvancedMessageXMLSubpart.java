/*
 * Exports a microflow variable into a SOAP message through a named domain-to-XML mapping, and
 * first creates any elements that sit above the mapping's root. Calls must come in order: evaluate
 * captures the variable's value and the microflow context into fields, and render then hands both
 * to a new XMLExporter. A CoreException raised while exporting is rethrown as a
 * WebserviceException with the "Client" code.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.core.CoreException;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelNullValueOption;
import com.dravivo.integration.model.mappings.ModelObjectMappingElement;
import com.dravivo.integration.xml.XmlUtil;
import com.dravivo.integration.xmlexporter.XMLExporter;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.commons.lang3.StringUtils;

public class AdvancedMessageXMLSubpart extends AdvancedMessageSubpart {

	/**
	 * Set by evaluate and read by render; it stays null until evaluate has run.
	 */
	protected Object objectsToExport;
	protected IContext context;
	protected final boolean isHeader;
	protected final String xmlMappingName;
	private final String microflowParameterName;
	private final InternalIntegration integration;

	public AdvancedMessageXMLSubpart(InternalIntegration integration, String microflowParameterName,
			String xmlMappingName, boolean isHeader) {
		this.integration = integration;
		this.microflowParameterName = microflowParameterName;
		this.xmlMappingName = xmlMappingName;
		this.isHeader = isHeader;
	}

	@Override
	public void evaluate(CallWebServiceAction action, Microflow microflow) throws WebserviceException {
		// Looks the value up by the configured parameter name in the microflow's scope and stores
		// it as is, whether it is one object or a list.
		final Object obj = microflow.getScopeVariables().get(microflowParameterName);
		objectsToExport = obj;
		context = microflow.getContext();
	}

	@Override
	public void render(SOAPFactory factory, OMElement target, ModelNullValueOption nullValueOption)
			throws WebserviceException {
		
		try {
			// Add the elements above the root element of the mapping
			String mappingRootPath = ((ModelObjectMappingElement) integration.getDomainToXMLMapping(xmlMappingName).getElements().get(0)).getPath();
			// Drops the last path segment, the root itself, which the exporter creates. For
			// example "Envelope|Body|Order" becomes "Envelope|Body". A path with no "|" has no
			// elements above the root, so the exporter attaches directly to the target.
			OMElement elementToAttachTo = target;
			if (mappingRootPath.contains("|")) {
				mappingRootPath = StringUtils.substringBeforeLast(mappingRootPath, "|");
				// The element found or added at the shortened path under target becomes the parent
				// that the exporter writes the root into.
				elementToAttachTo = XmlUtil.addAndGetElementByPath(mappingRootPath, target, factory);
			}

			new XMLExporter(
					integration,
					context,
					factory
					).export(xmlMappingName, objectsToExport, elementToAttachTo, nullValueOption);
			
		} catch (CoreException e) {
			// The message carries the string form of the exported value, so the log shows which
			// content failed.
			throw new WebserviceException("Client", "Error exporting variable '" + objectsToExport + "'", e);
		}
		
	}

}
