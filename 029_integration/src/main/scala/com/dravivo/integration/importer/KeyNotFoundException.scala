package com.dravivo.integration.importer

import com.dravivo.integration.importer.mapping.ObjectElement
import com.dravivo.integration.rest.RestException
import com.dravivo.integration.service
import com.dravivo.integration.service._
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

// Thrown when the object referred to by a key could not be found
case class KeyNotFoundException(message: String, objectElement: ObjectElement, cause: Option[Throwable] = None) extends DravivoRuntimeException(message, cause.orNull) with RestException {
  override def errorResponse(requestString: String, logger: ILogNode): service.ErrorResponse = {
    logger.debug(message, this)
    // Only a key lookup for the returned object yields 404; any other missing key means the
    // request itself referred to something absent, so 400.
    if (objectElement.isReturnType && parameterIsKey(objectElement))
      new ResourceNotFoundResponse("Resource not found")
    else
      new BadRequestResponse("Bad request")
  }

  /**
   * An absent parameter value element counts as not a key.
   */
  private def parameterIsKey(objectElement: ObjectElement) = {
    objectElement.parameterValueElement.fold(false)(_.isKey)
  }
}
