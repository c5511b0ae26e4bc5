package com.dravivo.integration.importer

import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service.{BadRequestResponse, ErrorResponse}
import com.dravivo.logging.ILogNode

/**
 * A None cause becomes a null cause, which Exception treats as having no cause.
 */
case class ImportParseException(message: String, cause: Option[Throwable]) extends Exception(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): ErrorResponse = {
    // The exception is logged only at debug level.
    logger.debug(message, this)
    new BadRequestResponse(s"$message " + this.getMessage)
  }
}
