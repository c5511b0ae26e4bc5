/*
 * Bundles what is needed to turn a microflow's return value into a REST response, and is the input
 * that result handlers match on.
 */
package com.dravivo.integration.rest.publish.microflowresulthandling

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.basis.value.DravivoValue
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.integration.rest.publish.HttpResponse
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

/**
 * Both value and httpResponse may be absent; ObjectOrListMicroflowResultHandler matches only when
 * exportMapping is present.
 */
case class MicroflowExecutionResult(
  dataType: IDataType,
  value: Option[DravivoValue],
  request: IMxRuntimeRequest,
  httpResponse: Option[HttpResponse],
  context: IContext,
  integration: InternalIntegration,
  exportMapping: Option[ModelExportMapping]
)
