/*
 * Builds the REST response for a microflow's return value by running the result through a fixed
 * chain of handlers and failing when none of them accepts it. Each handler is an extractor whose
 * unapply returns a response only for results it recognises. The shared trait gives handlers
 * helpers that combine an optional primitive and an optional HTTP response into a value response.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.http.HttpHeaders
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.integration.rest.publish.{ResponseType, ValueResponse}
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.modules.microflowengine.MicroflowException
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

trait RestMicroflowResultHandler {

  protected def getValueResponse(httpResponse: HttpResponse): ValueResponse = {
    ValueResponse(httpResponse.content, httpResponse.headers, httpResponse.statusCode, httpResponse.reasonPhrase)
  }

  protected def getValueResponse(primitive: Option[PrimitiveValue], httpResponse: Option[HttpResponse], extraHeaders: HttpHeaders = HttpHeaders()): ValueResponse = {
    httpResponse match {
      // With no HTTP response, only the primitive and the extra headers are passed, with no status
      // code or reason phrase.
      case None => ValueResponse(primitive, extraHeaders)
      // The primitive wins over the response content: Some(p) with content c yields p, while None
      // falls back to c. The extra headers are merged into the response's headers.
      case Some(resp) => ValueResponse(primitive.orElse(resp.content), resp.headers.merge(extraHeaders), resp.statusCode, resp.reasonPhrase)
    }
  }

}

object RestMicroflowResultHandler {
  def apply(dataType: IDataType, value: Option[DravivoValue], request: IMxRuntimeRequest, httpResponse: Option[HttpResponse], context: IContext, integration: InternalIntegration, exportMapping: Option[ModelExportMapping]): ResponseType = {
    val result = new MicroflowExecutionResult(dataType, value, request, httpResponse, context, integration, exportMapping)

    // The first handler that accepts the result produces the response
    HttpResponseMicroflowResultHandler.unapply(result) orElse
      EmptyMicroflowResultHandler.unapply(result) orElse
      ObjectOrListMicroflowResultHandler.unapply(result) orElse
      FileDocumentMicroflowResultHandler.unapply(result) orElse
      // The exception is thrown only after all five handlers have returned None.
      PrimitiveMicroflowResultHandler.unapply(result) getOrElse {
      throw new MicroflowException(context, s"Return type ${dataType.getObjectType} is not supported in REST operation microflows. Are you missing a mapping?")
    }
  }
}
