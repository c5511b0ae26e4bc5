/*
 * Serves service requests: the module turns each request into a handler, the handler runs with the
 * request body, and the answer or the error answer is written through RestResult.
 */
package com.dravivo.integration.requesthandlers

import akka.http.scaladsl.model.headers.Accept
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.integration.data.odata.ODataException
import com.dravivo.integration.http.LogContext
import com.dravivo.integration.rest.publish.{InternalServerErrorResponse, InvalidResponse, ResponseType, RestResult, ServiceModule}
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

import scala.util.{Failure, Success, Try}

/**
 * Hands each request to the service module and writes the answer it produces; an OData error
 * becomes the error answer with its status, any other failure a 500.
 */
class ServiceRequestHandler(module: ServiceModule) extends IRequestHandler {

  def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse, path: String): Unit = {
    val logger = module.logger
    logger.debug(s"Incoming request: ${request.getMethod} ${request.getResourcePath()}")
    // An Accept header that is absent or does not parse leaves None instead of failing the
    // request.
    val accept = Option(request.getHeader("Accept")).flatMap(a => Accept.parseFromValueString(a).toOption)
    // The body is passed by name, so the input stream is taken only if the producer reads it.
    // Failures from handle and from run meet in the same match below.
    val answer: ResponseType = module.handle(request, response).flatMap(handler => Try(handler.run(request.getInputStream))) match {
      case Success(result) => result
      case Failure(e: ODataException) =>
        // OData errors log at debug with their message. Other failures log at error with the
        // exception, and the client gets only a fixed message.
        logger.debug(s"OData request failed: ${e.getMessage}")
        InvalidResponse(e.statusErrorResponse, accept)
      case Failure(e) =>
        logger.error("OData request failed", e)
        InternalServerErrorResponse("An unexpected error occurred.", accept)
    }
    RestResult(answer, response, LogContext(logger, request))
  }
}
