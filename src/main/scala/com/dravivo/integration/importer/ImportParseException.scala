/*
 * Import parse failure which, when handled as a RestException, becomes a 400 Bad Request carrying
 * the exception's message.
 */
package com.dravivo.integration.importer

import akka.http.scaladsl.model.StatusCodes
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.rest.RestException
import com.dravivo.logging.ILogNode

/**
 * orNull turns a None cause into null for the Java Exception constructor.
 */
case class ImportParseException(message: String, cause: Option[Throwable]) extends Exception(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): StatusErrorResponse = {
    logger.debug(message, this)
    StatusErrorResponse(StatusCodes.BadRequest, message)
  }
}
