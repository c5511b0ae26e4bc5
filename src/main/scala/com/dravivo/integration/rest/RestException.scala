package com.dravivo.integration.rest

import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.logging.ILogNode

trait RestException {

  /**
   * Turns this exception into a StatusErrorResponse, using the logger passed in by the caller.
   */
  def errorResponse(requestString: String, logger: ILogNode): StatusErrorResponse

}
