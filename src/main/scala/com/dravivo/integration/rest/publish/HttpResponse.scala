/*
 * Wraps a response object from the Dravivo model and reads its status code, reason phrase, content
 * and header associations through the given context. response combines the other four values into
 * a ValueResponse, so reading it triggers all four reads.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.StatusCode
import com.dravivo.basis.value.PrimitiveValue
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.util.DravivoObjectUtil.RichDravivoObject
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

case class HttpResponse(
    httpResponseObject: IDravivoObject,
    context: IContext,
    integration: InternalIntegration
) {
  /**
   * Each value is read from the Dravivo object on first access and then cached, so later changes to
   * the object are not seen.
   */
  lazy val statusCode: Int =
    httpResponseObject.getValue(context, HTTP_RESPONSE_STATUS_CODE).asInstanceOf[Int]

  lazy val reasonPhrase: Option[String] =
    httpResponseObject.getValue(context, HTTP_RESPONSE_REASON_PHRASE).asInstanceOf[String].toOption

  lazy val content: Option[PrimitiveValue] =
    httpResponseObject.getContent(integration.core, context, HTTP_MESSAGE_CONTENT)

  lazy val headers: HttpHeaders = {
    val httpHeaderObjects =
      integration.core.retrieveByPath(context, httpResponseObject, HTTP_HEADERS_ASSOCIATION)
    // The header objects reached through the association are copied into a Vector before they are
    // handed to HttpHeaders.
    HttpHeaders(context, httpHeaderObjects.asScala.toVector)
  }

  lazy val response: ValueResponse =
    // int2StatusCode maps the integer to an Akka status code, for example 404 to NotFound; a code
    // Akka has not registered makes this lookup throw.
    ValueResponse(content, headers, StatusCode.int2StatusCode(statusCode), reasonPhrase)
}
