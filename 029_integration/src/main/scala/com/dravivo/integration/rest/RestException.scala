package com.dravivo.integration.rest

import com.dravivo.integration.service.ErrorResponse
import com.dravivo.logging.ILogNode

trait RestException {

  /**
   * Turns this exception into an ErrorResponse, using the logger passed in by the caller.
   */
  def errorResponse(requestString: String, logger: ILogNode): ErrorResponse

}
