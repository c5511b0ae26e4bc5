/*
 * Exports a microflow variable into a SOAP request part through a named domain-to-XML mapping, and
 * writes the mapping's output directly under the given target element. evaluate must run before
 * render: it stores the variable's value and the microflow context in fields, and render passes
 * both to a new XMLExporter. A CoreException from the export is rethrown as a "Client"
 * WebserviceException.
 */
package com.dravivo.integration.webservices.call.messageparts;

import com.dravivo.core.CoreException;
import com.dravivo.integration.WebserviceException;
import com.dravivo.integration.actions.microflow.CallWebServiceAction;
import com.dravivo.integration.internal.InternalIntegration;
import com.dravivo.integration.model.integration.ModelNullValueOption;
import com.dravivo.integration.xmlexporter.XMLExporter;
import com.dravivo.modules.microflowengine.microflow.Microflow;
import com.dravivo.systemwideinterfaces.core.IContext;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPFactory;

public class MappingRequestPart extends MessageRequestPart {

  protected Object objectsToExport;
  protected IContext context;
  protected final boolean isHeader;
  protected final String xmlMappingName;
  private final InternalIntegration integration;
  private final String microflowParameterName;

  public MappingRequestPart(
      InternalIntegration integration,
      String microflowParameterName,
      String xmlMappingName,
      boolean isHeader) {
    this.integration = integration;
    this.microflowParameterName = microflowParameterName;
    this.xmlMappingName = xmlMappingName;
    this.isHeader = isHeader;
  }

  @Override
  public void evaluate(CallWebServiceAction action, Microflow microflow)
      throws WebserviceException {
    // The value is read from the microflow scope by parameter name at evaluation time, so later
    // changes to the variable do not reach the rendered message.
    final Object obj = microflow.getScopeVariables().get(microflowParameterName);
    objectsToExport = obj;

    context = microflow.getContext();
  }

  @Override
  public void render(SOAPFactory factory, OMElement target, ModelNullValueOption nullValueOption)
      throws WebserviceException {

    try {
      // Unlike AdvancedMessageXMLSubpart, this creates no elements for the mapping's path above
      // its root; the exporter attaches its output to target itself.
      new XMLExporter(integration, context, factory).export(
          xmlMappingName, objectsToExport, target, nullValueOption);
    } catch (CoreException e) {
      // The value's string form is included so the error points at the content that failed to
      // export.
      throw new WebserviceException(
          "Client", "Error exporting variable '" + objectsToExport + "'", e);
    }
  }
}
