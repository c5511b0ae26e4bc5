/*
 * An extractor that fills a microflow parameter of the HTTP request type. It reuses a copy from
 * the parameter bundle when one exists. Otherwise it builds a new local object holding the HTTP
 * version, the full URL, the body text and one header object per request header, each linked back
 * to the request. The body is left empty when there is no import mapping and a file document
 * parameter exists, because the body then belongs to that parameter. Trace logging reports what
 * was built.
 */
package com.dravivo.integration.service.rest.microflowarguments

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.model.{DravivoValue, ObjectValue}
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.util.ByteArrayUtil.RichByteArray
import com.dravivo.integration.util.UriUtil.fullUrl
import com.dravivo.systemwideinterfaces.core.IDravivoObject

object HttpRequestArgument {
  def unapply(r: OperationMicroflowContext): Option[DravivoValue] =
    r.dataType.getObjectType match {
      case HTTP_REQUEST =>
        // If there is no bundle, or the bundle yields no copy, fold falls back to building a new
        // request; the ascription makes both branches Option[DravivoValue].
        r.parameterBundle
          .flatMap(_.copyHttpRequest(r.context, r.integration.core))
          .fold(Some(createHttpRequest(r)): Option[DravivoValue])(Some(_))
      case _ => None
    }

  private def createHttpRequest(r: OperationMicroflowContext) = {
    import r._
    import integration.core
    val httpRequest = core.instantiateLocal(context, HTTP_REQUEST, attributeInitialization = true)
    httpRequest.setValue(r.context, HTTP_MESSAGE_HTTP_VERSION, DefaultVersion)
    httpRequest.setValue(r.context, HTTP_REQUEST_URI, fullUrl(request))
    httpRequest.setValue(r.context, HTTP_MESSAGE_CONTENT, content(r))
    createHttpHeaders(r, httpRequest)
    ObjectValue(httpRequest)
  }

  private def content(r: OperationMicroflowContext) = {
    import r._
    // If there is no import mapping and the operation has a file document parameter, don't copy the request body
    // into the HTTPRequest_Message_Content parameter - empty content means that the request body should be copied
    // to the corresponding file document parameter object
    val contentLeftEmpty = importMapping.isEmpty && hasFileDocumentParameter(r)
    val content = if (contentLeftEmpty) "" else requestContent.mkUtf8String()
    traceRequest(r, content, contentLeftEmpty)
    content
  }

  private def hasFileDocumentParameter(r: OperationMicroflowContext) =
    r.microflowParameters.exists {
      case (_, dataType) =>
        // The isDravivoObject test comes first, so the subclass check only runs for object-typed
        // parameters.
        dataType.isDravivoObject && r.integration.core.isSubClassOf(FILE_DOCUMENT, dataType.getObjectType)
    }

  private def createHttpHeaders(r: OperationMicroflowContext, httpRequest: IDravivoObject): Unit = {
    import r._
    import integration.core
    val headers = HttpHeaders(request)
    traceHeaders(r, headers)
    // Nothing is added to a list on the request; each header object points back to it by setting
    // the association to the request's id.
    headers.foreach { (key, value) =>
      val newHeader = core.instantiateLocal(context, HTTP_HEADER, attributeInitialization = false)
      newHeader.setValue(r.context, HTTP_HEADER_KEY, key)
      newHeader.setValue(r.context, HTTP_HEADER_VALUE, value)
      newHeader.setValue(r.context, HTTP_HEADERS_ASSOCIATION, httpRequest.getId)
    }
  }

  private def traceRequest(r: OperationMicroflowContext, content: String, contentLeftEmpty: Boolean): Unit = {
    import r._
    if (logger.isTraceEnabled)
      logger.trace(s"""Creating an HttpRequest for microflow parameter '$microflowParameterName':
           |$HTTP_MESSAGE_HTTP_VERSION: $DefaultVersion
           |$HTTP_REQUEST_URI: ${fullUrl(request)}
           |$HTTP_MESSAGE_CONTENT: ${if (contentLeftEmpty) "(empty) [because of the file document parameter]" else content}"""
        .stripMargin)
  }

  private def traceHeaders(r: OperationMicroflowContext, headers: HttpHeaders): Unit = {
    import r._
    if (logger.isTraceEnabled)
      if (headers.headers.isEmpty)
        logger.trace(s"There are no headers for the HttpRequest in microflow parameter '$microflowParameterName'")
      else
        logger.trace(s"""Adding headers to the HttpRequest in microflow parameter '$microflowParameterName':
             |${headers.mkStringTrace}"""
          .stripMargin)
  }

  private val DefaultVersion = "HTTP/1.1"
}
