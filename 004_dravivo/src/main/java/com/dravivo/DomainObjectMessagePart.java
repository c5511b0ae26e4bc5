/*
 * Exports a microflow variable as XML through a named domain-to-XML mapping. prepare captures the
 * variable's current value and the microflow context, and write must run after it, because it uses
 * both to build the element.
 */
package com.dravivo;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.integration.Integration;
import com.dravivo.integration.WebserviceException;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.commons.lang3.StringUtils;

public class DomainObjectMessagePart extends AbstractMessagePart
{
	private final String variableName;
	protected final String mappingName;

	protected Object value;

	protected IContext context;

	/**
	 * Read by CompositeMessagePart to decide whether this part goes inside its container or beside
	 * it.
	 */
	protected final boolean optional;

	private final LocalComponent component;
	private final Integration integration;


	public DomainObjectMessagePart(Integration integration,
			LocalComponent component, String variableName,
			String mappingName, boolean optional) {
		this.integration = integration;
		this.component = component;
		this.variableName = variableName;
		this.mappingName = mappingName;
		this.optional = optional;
	}

	public void prepare(RequestContext ctx, Microflow m)
			throws WebserviceException {
		value = m.getScopeVariables().get(variableName);
		context = m.getContext();
	}

	public void write(SOAPFactory factory, OMElement body)
			throws WebserviceException {
		try {
			// The element name is the mapping root path up to its last '|'; a path without '|' is
			// used whole.
			OMElement e = QNameParser.addChildElement(StringUtils.substringBeforeLast(
					integration.getDomainToXMLMapping(mappingName)
					.getRootElement().getPath(),"|"),
					body, factory);

			ModelXmlExporter exporter = new ModelXmlExporter(
					integration, component, context, factory);

			exporter.fillRootElement(mappingName, value, e);

		} catch (CoreException e) {
			// Export failures become a client fault that names the value by its string form.
			throw new WebserviceException("Client",
					"Error exporting variable '" + value + "'", e);
		}
	}
}
