/*
 * Builds the system HTTP response object that records the latest HTTP response, plus one linked
 * header object per response header. apply decides whether the body is read. When content is
 * required, the response is converted to a string response and its text is stored; otherwise the
 * original response is kept and the content attribute stays unset. It returns the created object
 * with the response actually used, so callers go on with the converted one.
 */
package com.dravivo.integration.actions.microflow

import com.dravivo.http
import com.dravivo.http.HttpResponseImpl
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.{SystemModuleConstants => systemConstants}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

object LatestHttpResponse {

  def apply(integration: InternalIntegration, context: IContext, isContentRequired: Boolean, response: HttpResponseImpl): (IDravivoObject, HttpResponseImpl) = {
    val (newResponse, content) = if (isContentRequired) {
      val newResponse = response.toStringHttpResponse
      (newResponse, newResponse.contentAsString)
    } else
      (response, None)
    (createLatestHttpResponse(integration, context, newResponse, content), newResponse)
  }

  private def createLatestHttpResponse(integration: InternalIntegration, context: IContext, response: http.HttpResponseImpl, content: Option[String]): IDravivoObject = {
    val latestHttpResponse = integration.core.instantiate(context, systemConstants.HTTP_RESPONSE)
    latestHttpResponse.setValue(context, systemConstants.HTTP_MESSAGE_HTTP_VERSION, response.httpVersion)
    latestHttpResponse.setValue(context, systemConstants.HTTP_RESPONSE_STATUS_CODE, response.statusCode)
    latestHttpResponse.setValue(context, systemConstants.HTTP_RESPONSE_REASON_PHRASE, response.reasonPhrase)
    // Content is written only when it was read and is present.
    content.foreach { c =>
      latestHttpResponse.setValue(context, systemConstants.HTTP_MESSAGE_CONTENT, c)
    }
    response.headers.foreach { (key, value) =>
      val newHeader = integration.core.instantiate(context, systemConstants.HTTP_HEADER)
      newHeader.setValue(context, systemConstants.HTTP_HEADER_KEY, key)
      newHeader.setValue(context, systemConstants.HTTP_HEADER_VALUE, value)
      // The association attribute takes the response object's id, which ties each header to that
      // response.
      newHeader.setValue(context, systemConstants.HTTP_HEADERS_ASSOCIATION, latestHttpResponse.getId)
    }

    latestHttpResponse
  }
}
