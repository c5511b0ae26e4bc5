/*
 * Exports a microflow variable through a named domain-to-XML mapping straight into the given body
 * element, with no wrapping element of its own. prepare captures the variable value and the
 * microflow context, and write uses both, so it has to follow prepare.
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

public class VariableMessagePart implements MessagePart
{
	private final String variableName;
	protected final String mappingName;

	/**
	 * Holds the value from the last prepare; it is null before prepare runs.
	 */
	protected Object value;

	protected IContext context;

	protected final boolean optional;

	private final LocalComponent component;
	private final Integration integration;

	public VariableMessagePart(Integration integration,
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
			ModelXmlExporter exporter = new ModelXmlExporter(
					integration, component, context, factory);

			exporter.fillRootElement(mappingName, value, body);

		} catch (CoreException e) {
			// Export failures become a client fault whose message includes the value's string
			// form.
			throw new WebserviceException("Client",
					"Error exporting variable '" + value + "'", e);
		}
	}
}
