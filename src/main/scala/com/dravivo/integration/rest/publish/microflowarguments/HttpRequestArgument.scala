/*
 * Builds an HttpRequest object that describes the incoming request for a microflow parameter.
 * apply creates the object and sets a fixed HTTP version, the full URL and the body text. It then
 * creates one HttpHeader object per request header and links each to it through the headers
 * association. The body is held in an Eval so it is only read when the content is not complex, and
 * trace logging of the request and headers runs only when trace is enabled.
 */
package com.dravivo.integration.rest.publish.microflowarguments

import cats.Eval
import com.dravivo.basis.value.ObjectValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.util.ByteArrayUtil.RichByteArray
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

class HttpRequestArgument(context: IContext, integration: InternalIntegration, logger: ILogNode) {
  private val DefaultVersion = "HTTP/1.1"

  /**
   * When complexContent is true, the Content attribute is set to an empty string and
   * requestContent is never forced.
   */
  def apply(parameterName: String,
            complexContent: Boolean,
            request: IMxRuntimeRequest,
            requestContent: Eval[Array[Byte]]): ObjectValue = {

    // Create an HttpRequest
    val httpRequest = integration.core.instantiateLocal(context, HTTP_REQUEST, init = true)

    // Set HttpVersion
    httpRequest.setValue(context, HTTP_MESSAGE_HTTP_VERSION, DefaultVersion)

    // Set RequestUri
    httpRequest.setValue(context, HTTP_REQUEST_URI, UriUtil.fullUrl(request))

    // Set Content
    httpRequest.setValue(context, HTTP_MESSAGE_CONTENT, content(parameterName, complexContent, request, requestContent))

    // Set Headers
    createHttpHeaders(parameterName, request, httpRequest)

    ObjectValue.of(httpRequest)
  }

  /**
   * contentLeftEmpty receives apply's complexContent flag.
   */
  private def content(parameterName: String,
                      contentLeftEmpty: Boolean,
                      request: IMxRuntimeRequest,
                      requestContent: Eval[Array[Byte]]): String = {
    val content = if (contentLeftEmpty) {
      ""
    } else {
      // Forcing the Eval here is the only point in this class where the request body is read.
      requestContent.value.mkUtf8String
    }

    traceRequest(parameterName, request, content, contentLeftEmpty)

    content
  }

  private def createHttpHeaders(parameterName: String, request: IMxRuntimeRequest, httpRequest: IDravivoObject): Unit = {
    val headers = HttpHeaders(request)

    traceHeaders(parameterName, headers)

    // Each header pair becomes its own HttpHeader object, whose association attribute is set to
    // the request's id to attach it.
    headers.foreach((key, value) => {
      val newHeader = integration.core.instantiateLocal(context, HTTP_HEADER, init = false)
      newHeader.setValue(context, HTTP_HEADER_KEY, key)
      newHeader.setValue(context, HTTP_HEADER_VALUE, value)
      newHeader.setValue(context, HTTP_HEADERS_ASSOCIATION, httpRequest.getId)
    })
  }

  private def traceRequest(parameterName: String,
                           request: IMxRuntimeRequest,
                           content: String,
                           contentLeftEmpty: Boolean): Unit = {
    // The check keeps the full URL from being rebuilt for a message that would not be logged.
    if (logger.isTraceEnabled) {
      val contentMessage = if (contentLeftEmpty) {
        "(empty) [because the content is complex]"
      } else {
        content
      }

      logger.trace(
        s"""Creating an HttpRequest for microflow parameter '$parameterName':
           |$HTTP_MESSAGE_HTTP_VERSION: $DefaultVersion
           |$HTTP_REQUEST_URI: ${UriUtil.fullUrl(request)}
           |$HTTP_MESSAGE_CONTENT: $contentMessage""".stripMargin)
    }
  }

  private def traceHeaders(parameterName: String, headers: HttpHeaders): Unit = {
    if (logger.isTraceEnabled) {
      if (headers.headers.isEmpty) {
        logger.trace(s"There are no headers for the HttpRequest in microflow parameter '$parameterName'")
      } else {
        logger.trace(
          s"""Adding headers to the HttpRequest in microflow parameter '$parameterName':
             |${headers.mkStringTrace}""".stripMargin)
      }
    }
  }
}
