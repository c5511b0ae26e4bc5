package com.dravivo.integration.service.rest.microflowresulthandling

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model._
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.service.rest.HttpResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

/**
 * Bundles a microflow's outcome with what is needed to render it; a missing exportMapping makes
 * ObjectOrListMicroflowResultHandler not match.
 */
protected case class MicroflowExecutionResult(
  dataType: IDataType,
  value: Option[DravivoValue],
  request: IMxRuntimeRequest,
  httpResponse: Option[HttpResponse],
  context: IContext,
  integration: InternalIntegration,
  exportMapping: Option[ModelExportMapping]
)
