/*
 * Serves HTML documentation pages and raw WSDL or XSD documents for published web services, chosen
 * by the request path. processRequest sets UTF-8 HTML as the default response type and splits the
 * path into at most two segments. No segment gives the service index. One segment gives the
 * service's WSDL or XSD, selected by a bare query parameter. Two segments give a page for one
 * operation. Any path, service, operation or parameter that cannot be resolved falls back to the
 * index page, and every writer path closes the response writer when it finishes.
 */
package com.dravivo.integration.webservices.publish.documentation

import java.io.{IOException, Writer}
import java.nio.charset.StandardCharsets.UTF_8
import java.util

import com.dravivo.externalinterface.connector.RequestHandler
import com.dravivo.integration.IntegrationConstants.WebServicesLogNodeName
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.webservices.{ModelPublishedOperation, ModelVersionedService}
import com.dravivo.integration.webservices.WebserviceConstants._
import com.dravivo.integration.webservices.publish.PublishedWebserviceModule
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._

/**
  * Responsible for generating documentation pages of the webservices hosted by the webservice module.
  */
class WebserviceDocHandler(integration: InternalIntegration,
                           publishedServices: Map[String, Map[Int, ModelVersionedService]],
                           webserviceModule: PublishedWebserviceModule)
  extends RequestHandler(integration.component) {

  // The inherited logger is pointed at the web services log node, so the lookup warnings and write
  // errors below are logged there.
  logger = integration.core.getLogger(WebServicesLogNodeName)

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String) {
    response.setCharacterEncoding(UTF_8.toString)
    response.setContentType(MEDIA_TYPE_TEXT_HTML)

    val out: Writer = response.getWriter
    val webserviceDocHandlerURL: String = webserviceModule.getWebserviceDocHandlerURL(request)
    val webserviceHandlerURL: String = webserviceModule.getWebserviceHandlerURL(request)

    // An empty, blank or root path needs no lookup and goes straight to the index page.
    if (StringUtils.isBlank(path) || path == "/") {
      writeDefaultReply(out, webserviceDocHandlerURL)
      return
    }

    // Empty segments from leading, trailing or doubled slashes are dropped, so "/Orders/Create/"
    // gives ["Orders", "Create"]. A path such as "//" yields no segments, and three or more
    // segments are rejected.
    val parts: Array[String] = path.split("/").filterNot(_.isEmpty)
    if (parts.headOption.isEmpty || parts.length > 2) {
      writeDefaultReply(out, webserviceDocHandlerURL)
      return
    }

    val serviceName: String = parts(0)

    // The version-0 lookup in getVersionedServiceOption decides whether the first segment names a
    // known service at all.
    getVersionedServiceOption(serviceName) match {
      case Some(service) =>
        parts.length match {
          case 1 =>
            // With only a service name, the query string must pick a document; a plain "/Orders"
            // request with neither parameter gets the index page.
            getWsdlXsdParameterOption(request) match {
              case Some("wsdl") =>
                writeWSDL(request, response, service)
              case Some("xsd") =>
                writeXSD(response, service)
              case _ =>
                writeDefaultReply(out, webserviceDocHandlerURL)
            }
          case 2 =>
            // The last segment is the operation name; it is matched by exact key against the
            // service's operation map.
            getOperationOption(service, parts.last) match {
              case Some(operation) =>
                writeOperationReply(out, operation, webserviceHandlerURL)
              case None =>
                logger.warn(s"Could not find operation '${parts.last}' of web service '$serviceName'.")
                writeDefaultReply(out, webserviceDocHandlerURL)
            }
        }
      case None =>
        logger.warn(s"Could not find web service '$serviceName'.")
        writeDefaultReply(out, webserviceDocHandlerURL)
    }
  }

  private def getVersionedServiceOption(serviceName: String): Option[ModelVersionedService] =
    // Only version 0 of a service is served; an unknown name, or a name with no version 0, yields
    // None.
    publishedServices.get(serviceName).flatMap(_.get(0))

  /**
    * The request should either contain 'wsdl' or 'xsd' indicating which document should be rendered.
    *
    * @return String indicating which document should be rendered or None if undetermined.
    */
  private def getWsdlXsdParameterOption(request: IMxRuntimeRequest): Option[String] =
    (request.getParameter("wsdl"), request.getParameter("xsd")) match {
      // A parameter given without a value, as in "?wsdl", reads as an empty string while the other
      // is null; "?wsdl=1" or "?wsdl&xsd" match neither case and give None.
      case ("", null) =>
        Some("wsdl")
      case (null, "") =>
        Some("xsd")
      case _ =>
        None
    }

  private def writeWSDL(request: IMxRuntimeRequest, response: IMxRuntimeResponse, service: ModelVersionedService) =
    try {
      // The content type is switched to XML before the writer is fetched; on failure it is set
      // back to HTML for the plain-text error message.
      response.setContentType(MEDIA_TYPE_TEXT_XML)

      val wsdlWithActualLocation = putActualLocationInWsdl(request, service.getWsdl)
      val out: Writer = response.getWriter
      out.write(wsdlWithActualLocation)
    } catch {
      case e: IOException =>
        response.setContentType(MEDIA_TYPE_TEXT_HTML)
        writeErrorMessage(response, "Error retrieving WSDL\n", e, logger)
    }

  /**
    * Replaces the address location in the WSDL with the actual web service handler URL.
    *
    * @return Complete WSDL file
    */
  private def putActualLocationInWsdl(request: IMxRuntimeRequest, wsdl: String): String = {
    val addressLocation: String = ":address location=\""
    val wsLocation: String = "/ws/"
    val startIndex: Int = wsdl.indexOf(addressLocation) + addressLocation.length
    val endIndex: Int = wsdl.indexOf(wsLocation, startIndex) + wsLocation.length
    val firstPart: String = wsdl.substring(0, startIndex)
    val secondPart: String = wsdl.substring(endIndex)
    val newLocation: String = webserviceModule.getWebserviceHandlerURL(request)
    firstPart + newLocation + secondPart
  }

  private def writeXSD(response: IMxRuntimeResponse, service: ModelVersionedService) {
    try {
      response.setContentType(MEDIA_TYPE_TEXT_XML)
      val out: Writer = response.getWriter
      out.write(service.getXsd)
    } catch {
      case e: IOException =>
        response.setContentType(MEDIA_TYPE_TEXT_HTML)
        writeErrorMessage(response, "Error retrieving XSD\n", e, logger)
    }
  }

  /**
   * The index is built from the integration's current published service lists, not from the
   * constructor's map.
   */
  private def writeDefaultReply(out: Writer, webserviceDocHandlerURL: String) {
    val publicHTMLDocumentationBuilder: PublicHTMLDocumentationBuilder = new PublicHTMLDocumentationBuilder(integration.core)
    try {
      val description: String = "Published services available for this server. " +
        "If authentication is required for an operation, " +
        "header fields containing authentication information are defined for the SOAP request."
      publicHTMLDocumentationBuilder.writeTitle("Published services")
      publicHTMLDocumentationBuilder.writeDescription(description)

      // Java Boolean values are unboxed so the builder receives a plain Scala map of name to flag.
      val serviceTypes = integration.getPublishedServiceTypes.asScala.toMap.map { case (name, isApp) => name -> isApp.booleanValue }
      val services = integration.getPublishedServices.asScala.toMap
      publicHTMLDocumentationBuilder.writeServices(serviceTypes, services, webserviceDocHandlerURL)

      out.write(publicHTMLDocumentationBuilder.build)
      out.flush()
    } catch {
      case e: IOException =>
        logger.error("Could not write WSDL start page", e)
    }
    finally {
      // The writer is closed even after a write failure, so nothing more can be written to this
      // response afterwards.
      out.close()
    }
  }

  private def getOperationOption(service: ModelVersionedService, operationName: String): Option[ModelPublishedOperation] =
    // Option turns a null from the Java map, meaning no operation of that name, into None.
    Option(service.getOperationsByName.get(operationName))

  private def writeOperationReply(out: Writer,
                                  operation: ModelPublishedOperation,
                                  webserviceHandlerURL: String) = {
    val publicHTMLDocumentationBuilder: PublicHTMLDocumentationBuilder =
      // The operation page uses the builder's operation template instead of the default index
      // template.
      new PublicHTMLDocumentationBuilder(integration.core, PublicHTMLDocumentationBuilder.OperationTemplate)

    try {
      publicHTMLDocumentationBuilder.writeTitle("Published operation")
      publicHTMLDocumentationBuilder.writeOperationMetaInfo(operation.getName, operation.getDocumentation)
      // Request and response samples both use the target namespace of the operation's owning
      // service.
      publicHTMLDocumentationBuilder.writeSoapRequest(operation.getPublishedService.getTargetNamespace, operation)
      publicHTMLDocumentationBuilder.writeSoapResponse(operation.getPublishedService.getTargetNamespace, operation)

      out.write(publicHTMLDocumentationBuilder.build)
      out.flush()
    } catch {
      case e: IOException =>
        logger.error(s"Could not write WSDL service page for service '${operation.getName}'", e)
    } finally {
      out.close()
    }
  }

  private def writeErrorMessage(response: IMxRuntimeResponse,
                                message: String,
                                cause: IOException,
                                logger: ILogNode) = {
    // A fresh writer is fetched from the response, because the caller's write may have failed
    // before it held one.
    val out: Writer = response.getWriter
    try {
      // A null cause only skips the log entry; the message is still written to the client.
      if (cause != null) {
        logger.error(message, cause)
      }
      out.write(message)
      out.flush()
    } catch {
      case e: IOException =>
        logger.error("Could not write webservice message", e)
    } finally {
      out.close()
    }
  }
}
