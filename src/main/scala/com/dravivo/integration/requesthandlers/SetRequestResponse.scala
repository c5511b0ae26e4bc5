/*
 * Stores the incoming runtime request and response on the given context, setting the request first
 * and then the response.
 */
package com.dravivo.integration.requesthandlers

import com.dravivo.basis.action.Context
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}

object SetRequestResponse {

  def apply(request: IMxRuntimeRequest, response: IMxRuntimeResponse)(context: Context): Unit = {
    context.setRuntimeRequest(request)
    context.setRuntimeResponse(response)
  }

}
