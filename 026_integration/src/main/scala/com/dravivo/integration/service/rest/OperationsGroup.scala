/*
 * Groups published REST service operations by HTTP method, so there is at most one operation per
 * method, together with optional CORS headers.
 */
package com.dravivo.integration.service.rest

import com.dravivo.integration.model.rest.ModelPublishedRestServiceOperation
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.service.CorsHeaders

case class OperationsGroup(operations: Map[ModelHttpMethod, ModelPublishedRestServiceOperation],
                           cors: Option[CorsHeaders])
