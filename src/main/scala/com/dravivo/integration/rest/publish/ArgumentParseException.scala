/*
 * Carries the failure to parse one REST operation argument and turns it into an HTTP error
 * response, using the exception message as the response text.
 */
package com.dravivo.integration.rest.publish

import java.util.Locale

import akka.http.scaladsl.model.StatusCodes
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.model.rest.ModelRestOperationParameterType
import com.dravivo.integration.model.rest.ModelRestOperationParameterType.PATH
import com.dravivo.integration.rest.RestException
import com.dravivo.logging.ILogNode

case class ArgumentParseException(
    message: String,
    parameterType: ModelRestOperationParameterType,
    parameterName: String,
    cause: Option[Throwable])
    extends Exception(message, cause.orNull)
    with RestException {

    override def errorResponse(requestString: String, logger: ILogNode): StatusErrorResponse = {
        // Lower-casing with Locale.ROOT keeps the logged type name independent of the JVM default
        // locale.
        logger.debug(s"Could not parse ${parameterType.toString.toLowerCase(Locale.ROOT)} arguments for $requestString",
            this)
        // PATH arguments answer 404 Not Found; every other parameter type answers 400 Bad Request.
        parameterType match {
            case PATH => StatusErrorResponse(StatusCodes.NotFound, message)
            case _    => StatusErrorResponse(StatusCodes.BadRequest, message)
        }
    }

}
