/*
 * Signals a form parameter that could not be imported, answered as a 400 Bad Request carrying the
 * message.
 */
package com.dravivo.integration.rest.publish

import akka.http.scaladsl.model.StatusCodes._
import com.dravivo.logging.ILogNode
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.rest.RestException

final case class FormParseException(message: String, errorInfo: String) extends Exception(message, null) with RestException {
    /**
     * errorInfo goes only to the debug log together with this exception; the client receives just
     * message.
     */
    override def errorResponse(requestString: String, logger: ILogNode) = {
        logger.debug("Could not import form parameter. " + errorInfo, this)
        StatusErrorResponse(BadRequest, message)
    }
}
