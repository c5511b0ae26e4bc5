/*
 * Reports a request body that could not be imported: it logs at debug level and answers 400 Bad
 * Request with the exception message, whatever the parameter type.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.StatusCodes
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.rest.RestException
import com.dravivo.logging.ILogNode

/**
 * An absent cause is passed to the Exception constructor as null.
 */
case class BodyParseException(message: String, parameterType: ModelRestOperationParameterType,
    cause: Option[Throwable])
    extends Exception(message, cause.orNull)
    with RestException {

    override def errorResponse(requestString: String, logger: ILogNode): StatusErrorResponse = {
        logger.debug("Could not import request body.", this)
        StatusErrorResponse(StatusCodes.BadRequest, message)
    }

}
