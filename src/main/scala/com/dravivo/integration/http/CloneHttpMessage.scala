/*
 * Copies an HttpRequest or HttpResponse object, together with its headers, into new local objects
 * in another context. apply dispatches on the object's type to a request or response copier. Each
 * copier reads scalar attributes in the source context and writes them to a new object in the
 * destination context. It then rebuilds the headers by creating one header object per key/value
 * pair and linking each to the new message by its id. The copy is returned wrapped in an
 * ObjectValue inside Some, and any other type gives None.
 */
package com.dravivo.integration.http

import com.dravivo.basis.component.InternalCore
import com.dravivo.http.HttpHeaders
import com.dravivo.basis.value.ObjectValue
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.collection.JavaConverters._

/**
 * Both contexts and the core are fixed per instance, so one instance can copy several messages
 * between the same pair of contexts.
 */
case class CloneHttpMessage(sourceContext : IContext, destContext : IContext, internalCore : InternalCore) {

  /**
   * For example, an HTTP_HEADER object falls to the last case and yields None rather than an
   * error.
   */
  def apply(sourceDravivoObject : IDravivoObject) = sourceDravivoObject.getType match {
    case SystemModuleConstants.HTTP_REQUEST =>
      Some(createHttpRequestFromHttpRequest(sourceDravivoObject))
    case SystemModuleConstants.HTTP_RESPONSE =>
      Some(createHttpResponseFromHttpResponse(sourceDravivoObject))
    case _ => None
  }

  private def createHttpRequestFromHttpRequest(sourceHttpRequest : IDravivoObject) = {
    val httpRequest = internalCore.instantiateLocal(destContext, SystemModuleConstants.HTTP_REQUEST, false)
    val httpVersion = sourceHttpRequest.getValue(sourceContext, SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION).asInstanceOf[String]
    val httpReqUri = sourceHttpRequest.getValue(sourceContext, SystemModuleConstants.HTTP_REQUEST_URI).asInstanceOf[String]
    val messageContent = sourceHttpRequest.getValue(sourceContext, SystemModuleConstants.HTTP_MESSAGE_CONTENT).asInstanceOf[String]

    httpRequest.setValue(destContext,
                           SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION, httpVersion)
    httpRequest.setValue(destContext,
                           SystemModuleConstants.HTTP_REQUEST_URI, httpReqUri)
    httpRequest.setValue(destContext,
                           SystemModuleConstants.HTTP_MESSAGE_CONTENT, messageContent)

    // The header association is read from the source object in the source context and held as a
    // Vector before any new header is created.
    val headers = internalCore.retrieveByPath(sourceContext, sourceHttpRequest,
                                              SystemModuleConstants.HTTP_HEADERS_ASSOCIATION
                                             ).asInstanceOf[java.util.List[IDravivoObject]].asScala.toVector

    createHttpHeaders(httpRequest.getId, headers)
    new ObjectValue(httpRequest)
  }

  private def createHttpResponseFromHttpResponse(sourceHttpResponse : IDravivoObject) = {
    val httpResponse = internalCore.instantiateLocal(destContext, SystemModuleConstants.HTTP_RESPONSE, false)

    val responseReason = sourceHttpResponse.getValue(sourceContext, SystemModuleConstants.HTTP_RESPONSE_REASON_PHRASE).asInstanceOf[String]
    // asInstanceOf[Int] unboxes the stored value, so a null status code reads as 0. Int.box below
    // boxes it again for setValue.
    val statusCode = sourceHttpResponse.getValue(sourceContext, SystemModuleConstants.HTTP_RESPONSE_STATUS_CODE).asInstanceOf[Int]
    val messageContent = sourceHttpResponse.getValue(sourceContext, SystemModuleConstants.HTTP_MESSAGE_CONTENT).asInstanceOf[String]
    val httpVersion = sourceHttpResponse.getValue(sourceContext, SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION).asInstanceOf[String]

    httpResponse.setValue(destContext,
                          SystemModuleConstants.HTTP_RESPONSE_REASON_PHRASE, responseReason)
    httpResponse.setValue(destContext,
                          SystemModuleConstants.HTTP_RESPONSE_STATUS_CODE, Int.box(statusCode))
    httpResponse.setValue(destContext,
                          SystemModuleConstants.HTTP_MESSAGE_CONTENT, messageContent)
    httpResponse.setValue(destContext,
                          SystemModuleConstants.HTTP_MESSAGE_HTTP_VERSION, httpVersion)

    val headers = internalCore.retrieveByPath(sourceContext, sourceHttpResponse,
                                              SystemModuleConstants.HTTP_HEADERS_ASSOCIATION
                                             ).asInstanceOf[java.util.List[IDravivoObject]].asScala.toVector

    createHttpHeaders(httpResponse.getId, headers)
    new ObjectValue(httpResponse)
  }

  private def createHttpHeaders(httpMessageId : IDravivoIdentifier, sourceHeaders : Vector[IDravivoObject]) = {
    val headers = HttpHeaders(sourceContext, sourceHeaders)

    // Each pair that HttpHeaders yields becomes a new header object whose association points at
    // the new message id. As a result, the copied headers belong to the copy and the source's
    // headers are left untouched.
    headers.foreach {
      (key, value) =>
        val newHeader = internalCore.instantiateLocal(destContext, SystemModuleConstants.HTTP_HEADER, false)
        newHeader.setValue(destContext,
                           SystemModuleConstants.HTTP_HEADER_KEY, key)
        newHeader.setValue(destContext,
                           SystemModuleConstants.HTTP_HEADER_VALUE, value)
        newHeader.setValue(destContext,
                           SystemModuleConstants.HTTP_HEADERS_ASSOCIATION, httpMessageId)
    }
  }

}
