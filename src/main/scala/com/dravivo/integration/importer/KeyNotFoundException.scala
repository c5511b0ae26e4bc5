/*
 * Turns a failed key lookup into a REST error: the exception keeps the object element involved,
 * and its error response logs the message at debug level and then picks 404 or 400.
 */
package com.dravivo.integration.importer

import com.dravivo.integration.importer.mapping.ObjectElement
import akka.http.scaladsl.model.StatusCodes
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.rest.RestException
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

// Thrown when the object referred to by a key could not be found
case class KeyNotFoundException(message: String, objectElement: ObjectElement, cause: Option[Throwable] = None) extends DravivoRuntimeException(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): StatusErrorResponse = {
    logger.debug(message, this)
    // 404 only when the element is the return type and its parameter is a key; any other case gets
    // 400 Bad request.
    if (objectElement.isReturnType && parameterIsKey(objectElement))
      StatusErrorResponse(StatusCodes.NotFound, "Resource not found")
    else
      StatusErrorResponse(StatusCodes.BadRequest, "Bad request")
  }

  private def parameterIsKey(objectElement: ObjectElement) = {
    // An element with no parameter value element counts as not a key.
    objectElement.parameterValueElement.fold(false)(_.isKey)
  }
}
