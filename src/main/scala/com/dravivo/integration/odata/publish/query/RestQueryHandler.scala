package com.dravivo.integration.odata.publish.query

import java.io.InputStream

import com.dravivo.basis.action.Context
import com.dravivo.integration.data.odata.HttpResponse.{HttpResponse, RichHttpResponse}
import com.dravivo.integration.rest.publish.ResponseType

/** Produces the answer to one OData request in the context of the request's user. */
trait RestResultProducer {
  def produce(context: Context): HttpResponse[ResponseType]
}

object RestResultProducer {
  /** A producer of an answer known before any context, e.g. a refusal. */
  def apply(response: => ResponseType): RestResultProducer = new RestResultProducer {
    def produce(context: Context): HttpResponse[ResponseType] = com.dravivo.integration.data.odata.HttpResponse(response)
  }
}

/**
 * A parsed and authenticated OData request: its producer and the context it runs in (None when the
 * answer needs none).
 */
case class RestQueryHandler(context: Option[Context], producer: RestResultProducer) {
  /** Runs the producer; the request body is read only if the producer needs it. */
  def run(body: => InputStream): ResponseType = producer.produce(context.orNull).resolve(body)
}
