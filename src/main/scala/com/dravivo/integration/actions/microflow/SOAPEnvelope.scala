/*
 * Assembles the SOAP request envelope for a web service call as a chain of Try steps. It looks up
 * the imported service named by the action and takes the SOAP factory for its version. It then
 * creates a default envelope under privileges, declares the schema namespaces, and renders the
 * header and body parts into it. Finally it trace-logs the result and, if the action asks for it,
 * validates it against the imported schemas. The first failing step ends the chain with that
 * Failure.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.integration.model.microflows.{ModelWebServiceCallAction => WebServiceAction}
import com.dravivo.integration.util.PrivilegedUtil.withPrivileged
import com.dravivo.integration.webservices.WebserviceConstants._
import com.dravivo.integration.webservices.call.{ImportedService, ImportedWebserviceDefinition, SoapRequestInfo}
import com.dravivo.integration.xml.XmlValidator.validateSoap
import com.dravivo.logging.ILogNode
import org.apache.axiom.om.OMElement
import org.apache.axiom.soap.SOAPEnvelope

import scala.util.{Success, Try}

/**
  * Builds the SOAP envelope for a web service call action.
  */
object SOAPEnvelope {
  def apply(request: SoapRequestInfo,
            webserviceAction: WebServiceAction,
            importedServiceDefinition: ImportedWebserviceDefinition,
            logger: ILogNode): Try[SOAPEnvelope] = {

    val importedService = importedServiceDefinition.services(webserviceAction.getServiceName)
    // The same factory both creates the envelope and renders the header and body parts, so all
    // elements follow the service's SOAP version.
    val soapFactory = importedService.soapVersion.factory

    for {
      envelope <- withPrivileged { soapFactory.getDefaultEnvelope() }
      // The "=" bindings cannot fail; the two namespaces are declared on the envelope before any
      // part is rendered into it.
      _ = envelope.declareNamespace(xmlSchema.getLocalPart, xmlSchema.getNamespaceURI)
      _ = envelope.declareNamespace(xmlSchemaInstance.getLocalPart, xmlSchemaInstance.getNamespaceURI)
      // Rendering is wrapped in Try, so an exception from a part becomes a Failure instead of
      // escaping.
      _ <- Try(request.headerPart.render(soapFactory, envelope.getHeader))
      _ <- Try(request.bodyPart.render(soapFactory, envelope.getBody))

      _ = logRequest(envelope, logger, importedService)

      // Validation checks the envelope's serialized text against the imported schema entries. When
      // validation is not required, Success(()) lets the chain yield the envelope.
      _ <- if (webserviceAction.getIsValidationRequired) validateSoap(envelope.toString, importedServiceDefinition.schemaEntries, importedServiceDefinition.schemaEntries)
           else Success(())

    } yield envelope
  }

  /**
   * The envelope is only turned into text when trace logging is on. For MTOM services the message
   * warns that binary data is sent as attachments, so the logged XML differs from what goes out.
   */
  private def logRequest(request: OMElement, logger: ILogNode, importedService: ImportedService){
    if (logger.isTraceEnabled) {
      if (importedService.useMtom)
        logger.trace("Be aware that binary data in produced XML will be extracted and attached to the request using the MTOM method. " +
          "Created soap request:\n" + request)
      else
        logger.trace("Created soap request:\n" + request)
    }
  }
}
