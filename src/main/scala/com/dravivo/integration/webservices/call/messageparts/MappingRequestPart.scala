/*
 * Renders a microflow variable into the SOAP message through an XML export mapping. evaluate must
 * run first, because it captures the variable and the microflow context. render then hands both to
 * an XmlExporter, which writes under the given element and is closed by using.
 */
package com.dravivo.integration.webservices.call.messageparts

import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.CoreException
import com.dravivo.integration.WebserviceException
import com.dravivo.integration.exporter.xml.XmlExporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.AutoCloseableUtil.using
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPFactory

import scala.collection.mutable

class MappingRequestPart(
  integration: InternalIntegration, microflowParameterName: String, xmlMappingName: String, val isHeader: Boolean,
  val namespaces: mutable.Map[String,String]
) extends MessageRequestPart {
  /**
   * Both fields stay null until evaluate runs, so calling render before evaluate has nothing to
   * export.
   */
  protected var objectsToExport: Option[DravivoValue] = _
  protected var context: IContext = _
  override def evaluate(microflow: Microflow): Unit = {
    objectsToExport = microflow.getScope.getVariable(microflowParameterName)
    context = microflow.getContext
  }

  override def render(soapFactory: SOAPFactory, element: OMElement): Unit = {
    try {
      using(
        new XmlExporter(integration, context, xmlMappingName, soapFactory, namespaces, Option(element))
      ) { xmlExporter =>
        xmlExporter.`export`(objectsToExport)
      }
    }
    catch {
      // An export failure is rethrown as a WebserviceException with the code "Client" and a
      // message naming the variable.
      case e: CoreException =>
        throw new WebserviceException("Client", "Error exporting variable '" + objectsToExport + "'", e)
    }
  }
}
