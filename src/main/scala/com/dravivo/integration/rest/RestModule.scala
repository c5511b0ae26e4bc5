/*
 * Shared media types and message templates, plus the base for REST handlers. handleRestCall
 * creates a context from the session and passes it to the subclass's handle. Subclasses must also
 * implement handleException for writing error responses.
 */
package com.dravivo.integration.rest

import java.nio.charset.{Charset, StandardCharsets}

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, ISession}

object RestModule {
  val MEDIA_TYPE_APPLICATION_JSON: String = "application/json"
  val MEDIA_TYPE_APPLICATION_ATOM_XML: String = "application/atom+xml"
  val MEDIA_TYPE_APPLICATION_XML: String = "application/xml"
  val MEDIA_TYPE_TEXT_PLAIN: String = "text/plain"
  val MEDIA_TYPE_TEXT_HTML: String = "text/html"

  val RESOURCE_NOT_FOUND_TEXT: String = "Unable to find resource for '%s'."
  val SERVICE_NOT_FOUND_TEXT: String = "Unable to find service for '%s'."
}

abstract class RestModule(val integration: InternalIntegration, val logger: ILogNode) {

  logger.debug("RestModule initialized")

  /**
   * Subclasses use this for response encoding.
   */
  protected val charset: Charset = StandardCharsets.UTF_8

  def handleRestCall(session: ISession, request: IMxRuntimeRequest, response: IMxRuntimeResponse) {

    // A fresh context is created from the session for each call.
    val context = session.createContext()

    handle(context, request, response)
  }

  def handleException(httpStatusCode: Int, message: String, response: IMxRuntimeResponse)

  protected def handle(context: IContext, request: IMxRuntimeRequest, response: IMxRuntimeResponse)
}
