/*
 * Writes a microflow variable into the SOAP message through a named XML export mapping. Evaluate
 * only captures the variable named by microflowParameterName and the microflow context. Render
 * looks up the export mapping, creates the parent of its first root element under the given
 * element, and runs an XmlExporter that writes beneath that parent. Evaluate must come first, or
 * the exporter receives a null context.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.CoreException
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.exporter.xml.XmlExporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.util.AutoCloseableUtil
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.xml._
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class AdvancedMessageXMLSubpart(integration: InternalIntegration,
                                microflowParameterName: String,
                                xmlMappingName: String,
                                private[messageparts] val isHeader: Boolean,
                                val namespaces: mutable.Map[String, String]) extends AdvancedMessageSubpart {

  /**
   * Both fields stay null until evaluate runs.
   */
  protected var objectsToExport: Option[DravivoValue] = _
  protected var context: IContext = _

  override def evaluate(microflow: Microflow) {
    objectsToExport = microflow.getScope.getVariable(microflowParameterName)
    context = microflow.getContext
  }

  override def render(soapFactory: SOAPFactory, element: OMElement) {
    try {
      val exportMapping = integration.model.exportMappings(xmlMappingName)
      // Only the first root mapping element decides where the export is attached.
      val rootElement = exportMapping.getRootMappingElements.get(0)
      // Only the parent path is created here; the exporter receives the parent element and writes
      // the root beneath it.
      val parentPath = Path.fromFullPath(rootElement.getXmlPath).parentPath
      val parentElement = XmlUtil.addAndGetElementByPath(parentPath, element, soapFactory, namespaces)
      // using closes the exporter after export, even when export throws.
      AutoCloseableUtil.using(new XmlExporter(integration, context, xmlMappingName, soapFactory, namespaces, Some(parentElement)))(
        _.export(objectsToExport))
    } catch {
      // A CoreException becomes a client-side WebserviceException whose message names the
      // variable's Java value.
      case e: CoreException => throw new WebserviceException("Client", s"Error exporting variable '${objectsToExport.javaValue}'", e)
    }
  }
}
